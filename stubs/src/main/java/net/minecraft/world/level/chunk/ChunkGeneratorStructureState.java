// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Where a generator's structures may be placed, for one world seed. */
public class ChunkGeneratorStructureState {
    private final long seed;
    private final Map<Structure, List<StructurePlacement>> placements = new HashMap<>();

    public ChunkGeneratorStructureState(long seed) {
        this.seed = seed;
    }

    public long m_254887_() {
        return seed;
    }

    public void addPlacement(Structure structure, StructurePlacement placement) {
        placements.computeIfAbsent(structure, s -> new java.util.ArrayList<>()).add(placement);
    }

    public List<StructurePlacement> m_255260_(Holder<Structure> structure) {
        return placements.getOrDefault(structure.m_203334_(), List.of());
    }

    public List<ChunkPos> m_255182_(ConcentricRingsStructurePlacement placement) {
        return placement.positions(seed);
    }
}
