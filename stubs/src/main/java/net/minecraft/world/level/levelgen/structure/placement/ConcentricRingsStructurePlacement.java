// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Starts spread over rings around the origin: count starts, the first ring distance chunks out. */
public class ConcentricRingsStructurePlacement extends StructurePlacement {
    private final int distance;
    private final int spread;
    private final int count;

    public ConcentricRingsStructurePlacement(BlockPos locateOffset, int distance, int spread, int count) {
        super(locateOffset);
        this.distance = distance;
        this.spread = spread;
        this.count = count;
    }

    /** The start chunks: spread per ring, each next ring farther out, evenly around it. */
    public List<ChunkPos> positions(long seed) {
        List<ChunkPos> out = new ArrayList<>();
        int perRing = Math.max(1, spread);
        double start = (seed & 0xFFFF) / 65536.0 * Math.PI * 2;
        for (int i = 0; i < count; i++) {
            int ring = i / perRing;
            double r = distance * (1 + ring * 1.5);
            double angle = start + (i % perRing) * Math.PI * 2 / perRing;
            out.add(new ChunkPos((int) Math.round(Math.cos(angle) * r), (int) Math.round(Math.sin(angle) * r)));
        }
        return out;
    }

    @Override
    public boolean m_255071_(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return positions(state.m_254887_()).contains(new ChunkPos(chunkX, chunkZ));
    }
}
