/*
 * Registers /toji_arena for sources that pass the m_6761_(2) check. It has four subcommands over
 * the arenas DomainArenas tracks for the server: status lists them, restore closes one by UUID,
 * restore_all closes every listed one, and retry re-runs failed restores. Each subcommand returns
 * a count, or 1 or 0, as the command result.
 */
package nl.dorranor.toji.domain;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class ArenaCommand {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.m_82127_("toji_arena")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("status").executes(c -> {
                    MinecraftServer server = c.getSource().m_81377_();
                    // all is keyed by arena UUID. Its size is both the reported total and the
                    // command result, and each key is described on its own line.
                    var all = DomainArenas.all(server);
                    c.getSource().m_288197_(() ->
                            Component.m_237113_("Temporary arenas: " + all.size()), false);
                    for (UUID id : all.keySet())
                        c.getSource().m_288197_(() ->
                                Component.m_237113_(DomainArenas.describe(server, id)), false);
                    return all.size();
                }))
                .then(Commands.m_82127_("restore").then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(c -> {
                            UUID id;
                            try {
                                // The argument is a single word. A string that does not parse as a
                                // UUID gets an error message and result 0 instead of an exception.
                                id = UUID.fromString(StringArgumentType.getString(c, "id"));
                            } catch (IllegalArgumentException error) {
                                c.getSource().m_81352_(Component.m_237113_("Not an arena id"));
                                return 0;
                            }
                            // A false result from close is reported as no such arena, with result
                            // 0.
                            if (!DomainArenas.close(c.getSource().m_81377_(), id)) {
                                c.getSource().m_81352_(Component.m_237113_("No such arena"));
                                return 0;
                            }
                            c.getSource().m_288197_(() ->
                                    Component.m_237113_("Restoring the original world of arena " + id), true);
                            return 1;
                        })))
                .then(Commands.m_82127_("restore_all").executes(c -> {
                    MinecraftServer server = c.getSource().m_81377_();
                    int count = 0;
                    // Only closes that return true are counted, so the reported number can be
                    // lower than the number of listed arenas.
                    for (UUID id : DomainArenas.all(server).keySet()) if (DomainArenas.close(server, id)) count++;
                    // n is a final copy of count because the message lambda cannot capture a
                    // variable that changes.
                    int n = count;
                    c.getSource().m_288197_(() ->
                            Component.m_237113_("Restoring the original world of " + n + " arenas"), true);
                    return count;
                }))
                .then(Commands.m_82127_("retry").executes(c -> {
                    // The count of failed restores that were retried becomes both the message
                    // number and the command result.
                    int count = DomainArenas.retryFailed(c.getSource().m_81377_());
                    c.getSource().m_288197_(() ->
                            Component.m_237113_("Retrying " + count + " failed arena restores"), true);
                    return count;
                })));
    }

    private ArenaCommand() { }
}
