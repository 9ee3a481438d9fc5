// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

/** Combines several parts of kind F into one result of kind F. */
public interface Applicative<F extends K1, Mu> {
    <R> App<F, R> combine(List<App<F, ?>> parts, Function<List<Object>, R> fn);
}
