/*
 * Carves a small, ragged clue site around a stored centre position, without any template. For each
 * column within about seven blocks of the centre, it mixes the centre and offsets into a fixed
 * number, so every chunk pass and every reload shapes the site the same way. Columns near the
 * centre become a shaft dug downward, while outer columns get a surface block and an occasional
 * growth on top. Every write goes through set, which keeps it inside both the chunk and the piece
 * box.
 */
package nl.dorranor.toji.shrine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

import nl.dorranor.toji.village.SocietyWorldgen;

public final class ShrineSurfacePiece extends StructurePiece {
    /**
     * The only state the piece keeps; it is saved under ClueCenter and read back by the loading
     * constructor.
     */
    private final BlockPos center;

    public ShrineSurfacePiece(BlockPos at) {
        // The box reaches 7 blocks each way on x and z, 8 down and 2 up; a centre of (0, 64, 0)
        // gives (-7, 56, -7) to (7, 66, 7).
        super(SocietyWorldgen.SHRINE_CLUE.get(), 0,
            new BoundingBox(at.m_123341_() - 7, at.m_123342_() - 8, at.m_123343_() - 7,
                            at.m_123341_() + 7, at.m_123342_() + 2, at.m_123343_() + 7));
        this.center = at;
    }

    public ShrineSurfacePiece(CompoundTag tag) {
        super(SocietyWorldgen.SHRINE_CLUE.get(), tag);
        this.center = BlockPos.m_122022_(tag.m_128454_("ClueCenter"));
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128356_("ClueCenter", this.center.m_121878_());
    }

    // Only places inside both boxes, and never over block entities, unbreakable blocks or fluids.
    private void set(WorldGenLevel level, BoundingBox chunk, BlockPos at, BlockState state) {
        if (!chunk.m_71051_(at) || !this.f_73383_.m_71051_(at)) {
            return;
        }
        BlockState old = level.m_8055_(at);
        if (old.m_155947_() || old.m_60800_(level, at) < 0.0F
                || !old.m_60819_().m_76178_()) {
            return;
        }
        level.m_7731_(at, state, 2);
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos pivot) {
        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -7; dz <= 7; dz++) {
                int d = dx * dx + dz * dz;
                // Deterministic mix of the centre and offset; its remainders choose the edge
                // cutoff, the shaft depth, the skipped columns and the growths.
                long hash = this.center.m_121878_() ^ (dx * 73428767L) ^ (dz * 912931L);
                // The cutoff on squared distance ranges from 43 to 50, which makes the edge
                // ragged. At dx 7, dz 0 (49) the column is kept only when the remainder mod 8 is 6
                // or 7, while at dx 6, dz 3 (45) it is kept for remainders of 2 and up.
                if (d > 43 + Math.floorMod(hash, 8)) {
                    continue;
                }
                int x = this.center.m_123341_() + dx;
                int z = this.center.m_123343_() + dz;
                // Each column is handled only by the chunk pass whose bounds contain it.
                if (x < chunk.m_162395_() || x > chunk.m_162399_() || z < chunk.m_162398_() || z > chunk.m_162401_()) {
                    continue;
                }
                // top is one below the OCEAN_FLOOR_WG height the generator reports for the column.
                int top = generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level,
                                                  level.m_6018_().m_7726_().m_214994_()) - 1;
                // Columns more than 2 away from the centre's y, or whose block above top fails the
                // fluid test, are left untouched.
                if (Math.abs(top - this.center.m_123342_()) > 2
                        || !level.m_8055_(new BlockPos(x, top + 1, z)).m_60819_().m_76178_()) {
                    continue;
                }
                if (d <= 6) {
                    // The five columns with squared distance 0 or 1 dig 6 deep; the other columns
                    // inside 6 dig 2 or 3. For top 70 and depth 6, the loop clears y 70 down to 65
                    // and the closing block goes at 64.
                    int depth = d <= 1 ? 6 : 2 + Math.floorMod(hash, 2);
                    for (int y = top; y > top - depth; y--) {
                        set(level, chunk, new BlockPos(x, y, z), Blocks.f_50016_.m_49966_());
                    }
                    set(level, chunk, new BlockPos(x, top - depth, z), Blocks.f_220855_.m_49966_());
                    continue;
                }
                // About one in five outer columns is left bare.
                if (Math.floorMod(hash, 5) == 0) {
                    continue;
                }
                set(level, chunk, new BlockPos(x, top, z), Blocks.f_220855_.m_49966_());
                BlockPos above = new BlockPos(x, top + 1, z);
                if (level.m_8055_(above).m_247087_()) {
                    set(level, chunk, above, Blocks.f_50016_.m_49966_());
                }
                // When the remainder mod 11 is 0, a growth is added above the surface block with
                // its DOWN face set.
                if (Math.floorMod(hash, 11) == 0) {
                    set(level, chunk, above, Blocks.f_220856_.m_49966_()
                                                  .m_61124_(MultifaceBlock.m_153933_(Direction.DOWN), true));
                }
            }
        }
    }
}
