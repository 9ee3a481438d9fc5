// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** A tick of a block or fluid type at a position, due at a game time, with its order. */
public record ScheduledTick<T>(T f_193376_, BlockPos f_193377_, long f_193378_, TickPriority f_193379_, long f_193380_) {
}
