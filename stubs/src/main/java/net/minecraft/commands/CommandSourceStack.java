// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, with which permission level, and where its output goes. */
public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel,
                              MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.entity = entity;
    }

    /** hasPermission */
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** getPosition */
    public Vec3 m_81371_() { return position; }

    /** getLevel */
    public ServerLevel m_81372_() { return level; }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }

    /** getEntity, or null */
    public Entity m_81373_() { return entity; }

    /** getPlayer, or null */
    public ServerPlayer m_230896_() {
        Object e = entity;
        return e instanceof ServerPlayer p ? p : null;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        ServerPlayer p = m_230896_();
        if (p == null) throw new CommandSyntaxException("A player is required to run this command here");
        return p;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException { return m_81375_(); }

    /** sendSuccess: the message is built only when someone will read it */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        source.m_213846_(message.get());
    }

    /** sendFailure: shown in red */
    public void m_81352_(Component message) {
        source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
}
