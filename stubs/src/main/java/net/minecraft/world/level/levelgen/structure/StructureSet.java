// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures that share one placement (data/ns/worldgen/structure_set), each with its weight. */
public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    /** The data pack's structure sets. */
    public static final ResourceKey<Registry<StructureSet>> REGISTRY =
            ResourceKey.m_135788_(new ResourceLocation("worldgen/structure_set"));

    public record StructureSelectionEntry(Structure structure, int weight) {
    }
}
