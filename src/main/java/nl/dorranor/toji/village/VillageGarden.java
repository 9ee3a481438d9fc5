/*
 * Decorates open ground inside village structures with bamboo and flowers, once per chunk, and
 * stores the finished chunk keys in level saved data. plant loads or creates the record under a
 * fixed name and stops when no structure starts are given or the chunk is already recorded. It
 * then draws 72 random columns from a seed built from the chunk. Each column must pass open, which
 * rejects ground near buildings and roads, and then stand on the required ground block with an
 * empty m_60795_ cell and m_45527_ true there. Early draws may grow short bamboo stalks; the rest
 * may place one of seven flowers.
 */
package nl.dorranor.toji.village;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BambooLeaves;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;

public final class VillageGarden extends SavedData {
    /**
     * Chunk keys from m_45588_, saved as the long array "Chunks".
     */
    private final Set<Long> done = new HashSet<>();
    private static final Block[] FLOWERS = {
        Blocks.f_50112_, Blocks.f_50111_, Blocks.f_50121_, Blocks.f_50115_,
        Blocks.f_50114_, Blocks.f_50120_, Blocks.f_50071_
    };

    private static VillageGarden load(CompoundTag n) {
        VillageGarden d = new VillageGarden();
        for (long p : n.m_128467_("Chunks")) d.done.add(p);
        return d;
    }

    @Override public CompoundTag m_7176_(CompoundTag n) {
        n.m_128388_("Chunks", done.stream().mapToLong(Long::longValue).toArray());
        return n;
    }

    // True if the position lies in a village but away from its buildings and roads
    private static boolean open(List<StructureStart> starts, BlockPos p) {
        // inside becomes true only when some start's XZ box holds the position. A building or road
        // match in any start still rejects it.
        boolean inside = false;
        for (StructureStart start : starts) {
            BoundingBox b = start.m_73601_();
            if (p.m_123341_() < b.m_162395_() || p.m_123341_() > b.m_162399_()
                || p.m_123343_() < b.m_162398_() || p.m_123343_() > b.m_162401_()) continue;
            inside = true;
            for (StructurePiece piece : start.m_73602_()) {
                BoundingBox box = piece.m_73547_();
                // Buildings get a 2-block margin: a box spanning x 10 to 20 rejects x 8 to 22.
                if (piece instanceof SocietyBuildingPiece
                    && p.m_123341_() >= box.m_162395_() - 2 && p.m_123341_() <= box.m_162399_() + 2
                    && p.m_123343_() >= box.m_162398_() - 2 && p.m_123343_() <= box.m_162401_() + 2) return false;
                if (piece instanceof SocietyRoadPiece road && road.protects(p)) return false;
            }
        }
        return inside;
    }

    public static void plant(ServerLevel w, ChunkPos cp, List<StructureStart> starts) {
        VillageGarden data = w.m_8895_().m_164861_(VillageGarden::load,
            VillageGarden::new, "toji_village_gardens_156");
        // The chunk is recorded before planting, so it is never revisited even if nothing was
        // placed; a duplicate add returns false and ends here.
        if (starts.isEmpty() || !data.done.add(cp.m_45588_())) return;
        // Marks the data dirty so the new chunk key is saved.
        data.m_77762_();
        // The seed mixes m_7328_, the chunk key and a constant, so the same chunk always rolls the
        // same layout.
        var random = RandomSource.m_216335_(w.m_7328_() ^ cp.m_45588_() ^ 0x156b00bL);
        for (int i = 0; i < 72; i++) {
            int x = cp.m_45604_() + random.m_188503_(16);
            int z = cp.m_45605_() + random.m_188503_(16);
            int y = w.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos p = new BlockPos(x, y, z);
            if (!open(starts, p) || !w.m_8055_(p.m_7495_()).m_60713_(Blocks.f_50440_)
                || !w.m_8055_(p).m_60795_() || !w.m_45527_(p)) continue;
            // Only the first 4 draws may try bamboo, each with a 1 in 3 chance, with a height of 2
            // to 4.
            if (i < 4 && random.m_188503_(3) == 0) {
                int h = 2 + random.m_188503_(3);
                boolean space = true;
                // Every cell of the stalk is checked before any is placed; if one is blocked, this
                // draw is skipped and no flower is tried.
                for (int dy = 0; dy < h; dy++)
                    if (!w.m_8055_(p.m_6630_(dy)).m_60795_()) space = false;
                if (!space) continue;
                // The top cell gets large leaves and the one below small leaves; for h = 3 the
                // cells are none, small, large.
                for (int dy = 0; dy < h; dy++)
                    w.m_7731_(p.m_6630_(dy), Blocks.f_50571_.m_49966_()
                        .m_61124_(BambooStalkBlock.f_260603_, 1)
                        .m_61124_(BambooStalkBlock.f_260716_, dy == h - 1
                            ? BambooLeaves.LARGE : dy == h - 2 ? BambooLeaves.SMALL : BambooLeaves.NONE), 2);
                continue;
            }
            // Each remaining draw tries a flower with a 1 in 3 chance.
            if (random.m_188503_(3) != 0) continue;
            BlockState flower = FLOWERS[random.m_188503_(FLOWERS.length)].m_49966_();
            // The flower is placed only if m_60710_ accepts it at this spot.
            if (flower.m_60710_(w, p)) w.m_7731_(p, flower, 2);
        }
    }
}
