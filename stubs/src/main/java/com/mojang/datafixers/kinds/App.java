// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package com.mojang.datafixers.kinds;

/** A value of kind F applied to A. */
public interface App<F extends K1, A> {
}
