// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Where a generator's structures may be placed, for one world seed: the data's structure sets
 * that the generator allows and whose structures may start in one of its biomes.
 */
public class ChunkGeneratorStructureState {
    private final long seed;
    private final RandomState randomState;
    private final List<StructureSet> sets = new ArrayList<>();
    private final Map<Structure, List<StructurePlacement>> placements = new HashMap<>();

    public ChunkGeneratorStructureState(long seed) {
        this(seed, new RandomState(seed), null);
    }

    public ChunkGeneratorStructureState(long seed, RandomState randomState, ChunkGenerator generator) {
        this.seed = seed;
        this.randomState = randomState;
        if (generator == null) return;
        for (StructureSet set : Registry.of(StructureSet.REGISTRY)) {
            boolean possible = set.structures().stream().anyMatch(entry -> generator.allows(entry.structure())
                    && generator.m_62218_().possibleBiomes().stream().anyMatch(entry.structure().settings()::allows));
            if (!possible) continue;
            sets.add(set);
            for (StructureSet.StructureSelectionEntry entry : set.structures()) addPlacement(entry.structure(), set.placement());
        }
    }

    public long m_254887_() {
        return seed;
    }

    public RandomState randomState() {
        return randomState;
    }

    /** The structure sets that may start structures here. */
    public List<StructureSet> sets() {
        return sets;
    }

    public void addPlacement(Structure structure, StructurePlacement placement) {
        placements.computeIfAbsent(structure, s -> new ArrayList<>()).add(placement);
    }

    public List<StructurePlacement> m_255260_(Holder<Structure> structure) {
        return placements.getOrDefault(structure.m_203334_(), List.of());
    }

    public List<ChunkPos> m_255182_(ConcentricRingsStructurePlacement placement) {
        return placement.positions(seed);
    }
}
