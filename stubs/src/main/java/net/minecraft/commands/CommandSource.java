// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whoever a command's output goes to: a player, the console, or nobody. */
@FunctionalInterface
public interface CommandSource {
    /** sendSystemMessage */
    void m_213846_(Component message);
}
