// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/** A generator of flat layers, as its settings list them. */
public class FlatLevelSource extends ChunkGenerator {
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) {
        super(new BiomeSource(settings.m_204921_()));
        this.settings = settings;
    }

    public FlatLevelGeneratorSettings m_64191_() {
        return settings;
    }

    /** Only the structures of its structure overrides, when the settings list them. */
    @Override
    public boolean allows(net.minecraft.world.level.levelgen.structure.Structure structure) {
        return settings.m_209810_().map(list -> list.contains(structure)).orElse(true);
    }

    @Override
    protected boolean features() {
        return settings.features();
    }

    @Override
    protected List<BlockState> layers() {
        return settings.m_70401_();
    }
}
