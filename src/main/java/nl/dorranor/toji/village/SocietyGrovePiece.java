/*
 * Plants a band of trees, bamboo and two-high plants between a settlement core and the piece box,
 * which extends 14 blocks past the core sideways and 40 vertically. Every choice comes from a
 * seeded coordinate hash, so any chunk computes the same trees whatever order chunks are generated
 * in. passage keeps the gate approach and a lane grid bare, and place writes only inside the
 * current chunk. The core, gate, direction, seed and flag go to NBT so the same ring is rebuilt
 * after a reload.
 */
package nl.dorranor.toji.village;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BambooLeaves;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/** A ring of trees, bamboo and ferns around a society settlement, placed chunk by chunk. */
public final class SocietyGrovePiece extends StructurePiece {
    /**
     * Settlement area that the ring and the lane grid are measured from.
     */
    private final BoundingBox core;
    private final BlockPos gate;
    private final Direction outward;
    /**
     * Mixed into every hash, so settlements with different seeds get different layouts.
     */
    private final long seed;
    private final boolean cherry;
    // surface height per tree column, shared between the chunks a tree spans
    private final Map<Long, Integer> heights = new ConcurrentHashMap<>();

    /**
     * A core from x 100 to 140 gives a piece box from x 86 to 154.
     */
    public SocietyGrovePiece(BoundingBox core, BlockPos gate, Direction outward, long seed, boolean cherry) {
        super(SocietyWorldgen.GROVE.get(), 0, new BoundingBox(
                core.m_162395_() - 14, core.m_162396_() - 40, core.m_162398_() - 14,
                core.m_162399_() + 14, core.m_162400_() + 40, core.m_162401_() + 14));
        this.core = core;
        this.gate = gate;
        this.outward = outward;
        this.seed = seed;
        this.cherry = cherry;
    }

    /**
     * Core must hold six ints ordered min x, y, z, then max x, y, z, matching the save method.
     */
    public SocietyGrovePiece(CompoundTag tag) {
        super(SocietyWorldgen.GROVE.get(), tag);
        int[] c = tag.m_128465_("Core");
        this.core = new BoundingBox(c[0], c[1], c[2], c[3], c[4], c[5]);
        this.gate = BlockPos.m_122022_(tag.m_128454_("Gate"));
        this.outward = Direction.m_122407_(tag.m_128451_("Out"));
        this.seed = tag.m_128454_("Seed");
        this.cherry = tag.m_128471_("Cherry");
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128385_("Core", new int[] {core.m_162395_(), core.m_162396_(), core.m_162398_(), core.m_162399_(), core.m_162400_(), core.m_162401_()});
        tag.m_128356_("Gate", gate.m_121878_());
        tag.m_128405_("Out", outward.m_122416_());
        tag.m_128356_("Seed", seed);
        tag.m_128379_("Cherry", cherry);
    }

    /**
     * Multiplies the coordinates by large constants and applies two xor-shift rounds, so
     * neighbouring cells get unrelated values; callers read separate bit ranges for independent
     * choices.
     */
    private long hash(int x, int z) {
        long h = seed ^ (x * 341873128712L) ^ (z * 132897987541L);
        h = (h ^ (h >>> 30)) * 0xbf58476d1ce4e5b9L;
        return h ^ (h >>> 27);
    }

    /**
     * True only inside the piece box and more than 2 blocks past the core on some axis, so a
     * 12-block band lies beyond a 2-block bare margin.
     */
    private boolean ring(int x, int z) {
        if (x < f_73383_.m_162395_() || x > f_73383_.m_162399_() || z < f_73383_.m_162398_() || z > f_73383_.m_162401_()) return false;
        return x < core.m_162395_() - 2 || x > core.m_162399_() + 2 || z < core.m_162398_() - 2 || z > core.m_162401_() + 2;
    }

    // keeps the approach in front of the gate and the lanes on a 22-block grid free of plants
    private boolean passage(int x, int z) {
        // along is the distance in front of the gate and the second term the sideways distance:
        // with outward SOUTH and the gate at x=0, z=0, column x=3, z=-4 gives along -4 and side 3,
        // so it stays clear.
        int dx = x - gate.m_123341_(), dz = z - gate.m_123343_();
        int along = dx * outward.m_122429_() + dz * outward.m_122431_();
        if (along >= -5 && Math.abs(dx * outward.m_122431_() - dz * outward.m_122429_()) <= 5) return true;
        // Lanes are the first three columns of each 22-block period from the core's min corner,
        // such as offsets 0 to 2 and 22 to 24.
        return Math.floorMod(x - core.m_162395_(), 22) < 3 || Math.floorMod(z - core.m_162398_(), 22) < 3;
    }

    private static void place(WorldGenLevel level, BoundingBox chunk, BlockPos pos, BlockState state) {
        // Positions outside the chunk box or at the build limits are skipped, so each chunk writes
        // its own share of a tree that crosses chunks.
        if (!chunk.m_71051_(pos) || pos.m_123342_() <= level.m_141937_() || pos.m_123342_() >= level.m_151558_() - 1) return;
        BlockState old = level.m_8055_(pos);
        // Solid blocks are kept; only air, replaceable or tagged blocks are overwritten, with flag
        // 2 sending the change to clients.
        if (old.m_60795_() || old.m_247087_() || old.m_204336_(BlockTags.f_13035_)) level.m_7731_(pos, state, 2);
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
            BoundingBox chunk, ChunkPos chunkPos, BlockPos pivot) {
        BlockState log = (cherry ? Blocks.f_271170_ : Blocks.f_49999_).m_49966_();
        BlockState leaves = (cherry ? Blocks.f_271115_ : Blocks.f_50050_).m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        // Cells up to 4 blocks beyond the chunk edges are visited, so trees standing outside still
        // draw leaves that reach 3 blocks into this chunk.
        int radius = 4;
        for (int cellX = Math.floorDiv(chunk.m_162395_() - radius, 6); cellX <= Math.floorDiv(chunk.m_162399_() + radius, 6); cellX++) {
            for (int cellZ = Math.floorDiv(chunk.m_162398_() - radius, 6); cellZ <= Math.floorDiv(chunk.m_162401_() + radius, 6); cellZ++) {
                long h = hash(cellX, cellZ);
                // The trunk sits 0 to 2 blocks into its 6-block cell, so cellX 10 with remainder 2
                // gives x 62 and trunks stand at least 4 apart.
                int x = cellX * 6 + Math.floorMod(h, 3);
                int z = cellZ * 6 + Math.floorMod(h >>> 8, 3);
                if (!ring(x, z) || passage(x, z)) continue;
                // The key packs the trunk's block x and z; the first chunk to reach a tree caches
                // the generator's height, and later chunks reuse it so trunk and canopy parts line
                // up.
                int floor = heights.computeIfAbsent(ChunkPos.m_45589_(x, z),
                        key -> generator.m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, level,
                                level.m_6018_().m_7726_().m_214994_()));
                // Needs 2 blocks above the minimum height and 14 of headroom below the maximum.
                if (floor < level.m_141937_() + 2 || floor + 14 >= level.m_151558_()) continue;
                // When the trunk's chunk is present, a fluid under the surface rules the tree out.
                if (level.m_7232_(x >> 4, z >> 4) &&
                        !level.m_8055_(new BlockPos(x, floor - 1, z)).m_60819_().m_76178_()) continue;
                // Trunks are 6 to 9 blocks tall.
                int height = 6 + Math.floorMod(h >>> 16, 4);
                for (int y = 0; y < height; y++) place(level, chunk, new BlockPos(x, floor + y, z), log);
                // Six canopy layers, from 3 below the trunk top to 2 above it, so height 7 gives
                // layers 4 to 9.
                for (int y = height - 3; y <= height + 2; y++) {
                    // Radius 1 on the top layer and 3 below; offsets with |dx|+|dz| over r+1 are
                    // dropped, which cuts corners such as (3,2).
                    int r = y == height + 2 ? 1 : 3;
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dz = -r; dz <= r; dz++) {
                            if (Math.abs(dx) + Math.abs(dz) > r + 1 || passage(x + dx, z + dz)) continue;
                            place(level, chunk, new BlockPos(x + dx, floor + y, z + dz), leaves);
                        }
                    }
                }
            }
        }
        // Visits only the columns where the chunk box and the piece box overlap.
        for (int x = Math.max(chunk.m_162395_(), f_73383_.m_162395_()); x <= Math.min(chunk.m_162399_(), f_73383_.m_162399_()); x++) {
            for (int z = Math.max(chunk.m_162398_(), f_73383_.m_162398_()); z <= Math.min(chunk.m_162401_(), f_73383_.m_162401_()); z++) {
                if (!ring(x, z) || passage(x, z)) continue;
                long h = hash(x, z);
                // Ignores leaves, so plants sit on the ground beneath canopies.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos ground = new BlockPos(x, y, z);
                BlockState below = level.m_8055_(ground.m_7495_());
                if (!below.m_60713_(Blocks.f_50440_) && !below.m_60713_(Blocks.f_50493_) &&
                        !below.m_60713_(Blocks.f_50599_)) continue;
                // Columns with remainder below 3 out of 9 get bamboo; the rest may get a two-high
                // plant when their remainder mod 5 is below 3 and both blocks are air.
                if (Math.floorMod(h, 9) < 3) {
                    // 3 to 6 stalks; the top two carry small leaves and the top one is set to
                    // stage 1.
                    int stalks = 3 + Math.floorMod(h >>> 9, 4);
                    for (int i = 0; i < stalks; i++) {
                        place(level, chunk, ground.m_6630_(i), Blocks.f_50571_.m_49966_()
                                .m_61124_(BambooStalkBlock.f_260603_, 1)
                                .m_61124_(BambooStalkBlock.f_260716_, i >= stalks - 2 ? BambooLeaves.SMALL : BambooLeaves.NONE)
                                .m_61124_(BambooStalkBlock.f_260694_, i == stalks - 1 ? 1 : 0));
                    }
                } else if (Math.floorMod(h, 5) < 3 && level.m_8055_(ground).m_60795_() &&
                        level.m_8055_(ground.m_7494_()).m_60795_()) {
                    // Writes the lower half on the ground block and the upper half directly above
                    // it.
                    place(level, chunk, ground, Blocks.f_50360_.m_49966_().m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.LOWER));
                    place(level, chunk, ground.m_7494_(), Blocks.f_50360_.m_49966_().m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER));
                }
            }
        }
    }
}
