// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

/** A kind of structure: the codec its configured structures are read with. */
@FunctionalInterface
public interface StructureType<S extends Structure> {
    Codec<S> m_226881_();
}
