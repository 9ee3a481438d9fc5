// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.flat;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;

/** A flat world: its layers from the bottom up, the structures it may have, its biome, whether its biome's features are placed. */
public class FlatLevelGeneratorSettings {
    private final List<BlockState> layers;
    private final Optional<List<Structure>> structures;
    private final Holder<Biome> biome;
    private final boolean features;

    public FlatLevelGeneratorSettings(List<BlockState> layers, Optional<List<Structure>> structures, Holder<Biome> biome) {
        this(layers, structures, biome, true);
    }

    public FlatLevelGeneratorSettings(List<BlockState> layers, Optional<List<Structure>> structures, Holder<Biome> biome, boolean features) {
        this.layers = List.copyOf(layers);
        this.structures = structures;
        this.biome = biome;
        this.features = features;
    }

    /** Whether decoration places the biome's features (the settings' "features"). */
    public boolean features() {
        return features;
    }

    public List<BlockState> m_70401_() {
        return layers;
    }

    public Optional<List<Structure>> m_209810_() {
        return structures;
    }

    public Holder<Biome> m_204921_() {
        return biome;
    }

    public FlatLevelGeneratorSettings m_254853_(List<BlockState> layers, Optional<List<Structure>> structures, Holder<Biome> biome) {
        return new FlatLevelGeneratorSettings(layers, structures, biome, features);
    }
}
