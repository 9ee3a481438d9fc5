// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A readable level: blocks, chunks, heights, light and collisions. */
public interface LevelReader extends BlockGetter {
    ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean create);

    int m_6924_(Heightmap.Types type, int x, int z);

    int m_5736_();

    boolean m_45527_(BlockPos pos);

    DimensionType m_6042_();

    RegistryAccess m_9598_();

    WorldBorder m_6857_();

    default boolean m_7232_(int x, int z) {
        return m_6522_(x, z, ChunkStatus.f_62326_, false) != null;
    }

    default boolean m_46805_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    default boolean hasChunkAt(BlockPos pos) {
        return m_46805_(pos);
    }

    default ChunkAccess m_46819_(int x, int z, ChunkStatus status) {
        return m_6522_(x, z, status, true);
    }

    default ChunkAccess m_46865_(BlockPos pos) {
        return m_46819_(pos.m_123341_() >> 4, pos.m_123343_() >> 4, ChunkStatus.f_62326_);
    }

    default int getHeight(Heightmap.Types type, int x, int z) {
        return m_6924_(type, x, z);
    }

    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    default boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    /** Light of a layer: sky light is full under open sky or leaves (which let it through), block light is what the block gives off. */
    default int m_45517_(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? (m_6042_().f_223549_()
                && pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_()) ? 15 : 0) : m_7146_(pos);
    }

    default int m_45524_(BlockPos pos, int skyDarken) {
        return Math.max(m_45517_(LightLayer.SKY, pos) - skyDarken, m_45517_(LightLayer.BLOCK, pos));
    }

    default int m_46803_(BlockPos pos) {
        return m_45524_(pos, 0);
    }

    /** Every block in the box whose collision shape is not empty, as that shape. */
    default Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : boxBlocks(box)) {
            VoxelShape shape = m_8055_(pos).m_60812_(this, pos);
            if (!shape.m_83281_()) shapes.add(shape);
        }
        return shapes;
    }

    default boolean m_45772_(AABB box) {
        return !m_186434_(null, box).iterator().hasNext();
    }

    default boolean m_45756_(Entity entity, AABB box) {
        return m_45772_(box) && m_6857_().m_61935_(box);
    }

    default boolean m_45786_(Entity entity) {
        return m_45756_(entity, entity.m_20191_());
    }

    default boolean m_46855_(AABB box) {
        for (BlockPos pos : boxBlocks(box)) if (!m_6425_(pos).m_76178_()) return true;
        return false;
    }

    /** The block positions a box overlaps. */
    private static List<BlockPos> boxBlocks(AABB box) {
        List<BlockPos> out = new ArrayList<>();
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.ceil(box.f_82291_);
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.ceil(box.f_82292_);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.ceil(box.f_82293_);
        for (int x = x0; x < Math.max(x1, x0 + 1); x++)
            for (int y = y0; y < Math.max(y1, y0 + 1); y++)
                for (int z = z0; z < Math.max(z1, z0 + 1); z++) out.add(new BlockPos(x, y, z));
        return out;
    }
}
