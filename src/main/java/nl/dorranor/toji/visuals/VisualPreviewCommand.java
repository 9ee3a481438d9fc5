/*
 * Registers a toji_visual command that needs permission level 2. Its shrine and void subcommands
 * send a shrine or void visual through TechniqueVisuals at the calling player's position, raised
 * by 0.05, then report a chat message.
 */
package nl.dorranor.toji.visuals;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.domain.DomainTuning;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class VisualPreviewCommand {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("toji_visual").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("shrine").executes(c -> {
                    ServerPlayer player = c.getSource().m_81375_();
                    // Each subcommand keeps its own last-run tick in the player's persistent data.
                    // It returns 0 without feedback while fewer than 100 ticks have passed, so a
                    // run at tick 1000 blocks repeats until tick 1100.
                    long now = player.f_8924_.m_129783_().m_46467_();
                    if (player.getPersistentData().m_128441_("TojiShrinePreview")
                            && now - player.getPersistentData().m_128454_("TojiShrinePreview") < 100) return 0;
                    player.getPersistentData().m_128356_("TojiShrinePreview", now);
                    // The effect id XORs the tick with the UUID's low bits, so a run at a later
                    // tick gets a different id.
                    TechniqueVisuals.shrine(player, player.m_20182_().m_82520_(0, 0.05, 0), player.m_20154_(),
                            DomainTuning.radius(28.0), 100, now ^ player.m_20148_().getLeastSignificantBits());
                    c.getSource().m_288197_(() -> Component.m_237113_("Malevolent Shrine mesh preview · radius 39.2 (2 × fully charged Malevolent Void) · no damage"), false);
                    return 1;
                }))
                .then(Commands.m_82127_("void").executes(c -> {
                    ServerPlayer player = c.getSource().m_81375_();
                    long now = player.f_8924_.m_129783_().m_46467_();
                    if (player.getPersistentData().m_128441_("TojiVoidPreview")
                            && now - player.getPersistentData().m_128454_("TojiVoidPreview") < 100) return 0;
                    player.getPersistentData().m_128356_("TojiVoidPreview", now);
                    // This uses the seven-argument overload, so the void preview is sent as the
                    // malevolent kind and lasts 150 ticks from age 0.
                    TechniqueVisuals.domain(player, player.m_20182_().m_82520_(0, 0.05, 0), player.m_20154_(),
                            DomainTuning.radius(24.0), 150, 0, now ^ player.m_20148_().getLeastSignificantBits());
                    c.getSource().m_288197_(() -> Component.m_237113_("Malevolent Void barrier preview · radius 16.8 · 7.5 seconds · visual only, no damage or collision"), false);
                    return 1;
                })));
    }

    private VisualPreviewCommand() {}
}
