/*
 * Registers /toji_domain with status, cancel, retry and preview subcommands that all go through
 * DomainManager. preview starts a domain for the command's player with the gojo_void id and the
 * fixed arguments 8.0 and 80. Its callbacks start TechniqueVisuals when the domain begins and stop
 * them when it ends.
 */
package nl.dorranor.toji.domain;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.visuals.TechniqueVisuals;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class DomainCommand {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("toji_domain")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("status").executes(c -> {
                    // The count is read from DomainManager each time the command runs.
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "Domain transactions: " + DomainManager.count()), false);
                    return 1;
                }))
                .then(Commands.m_82127_("cancel").executes(c -> {
                    // This cancels every domain at once; there is no per-domain cancel here.
                    DomainManager.cancelAll();
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "Domains cancelled; restoring their original blocks."), true);
                    return 1;
                }))
                .then(Commands.m_82127_("retry").executes(c -> {
                    // The number of retained backups that were retried is both reported and
                    // returned as the command result.
                    int count = DomainManager.retryFailed();
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "Explicitly retrying " + count + " retained domain backups."), true);
                    return count;
                }))
                .then(Commands.m_82127_("preview").executes(c -> {
                    ServerPlayer player = c.getSource().m_81375_();
                    boolean started = DomainManager.start(player, new ResourceLocation(
                            "tojisurvival", "gojo_void"), 8.0, 80, new DomainManager.Effect() {
                        @Override public void started(DomainManager.Context d) {
                            // Passes the domain's own context values through; the 0 and true are
                            // fixed arguments to TechniqueVisuals.domain.
                            TechniqueVisuals.domain(d.caster(), d.center(), d.facing(),
                                    d.radius(), d.duration(), 0, d.seed(), true);
                        }
                        // No per-tick work is done, so the visuals are started once and stopped
                        // once.
                        @Override public void tick(DomainManager.Context d, int age) { }
                        @Override public void stopped(DomainManager.Context d) {
                            // Uses the same seed passed in started, which links this stop call to
                            // the visuals that call began.
                            TechniqueVisuals.stopDomain(d.level(), d.center(), d.seed());
                        }
                    });
                    // A false result from start becomes command result 0.
                    return started ? 1 : 0;
                })));
    }

    private DomainCommand() { }
}
