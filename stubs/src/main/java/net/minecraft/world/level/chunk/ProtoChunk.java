// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk still being generated: it keeps its own blocks until it joins a level. */
public class ProtoChunk extends ChunkAccess {
    private final LevelHeightAccessor height;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final java.util.List<net.minecraft.nbt.CompoundTag> blockEntityNbts = new java.util.ArrayList<>();

    public ProtoChunk(ChunkPos pos, LevelHeightAccessor height) {
        super(pos);
        this.height = height;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        BlockState old = m_8055_(pos);
        blocks.put(pos.m_7949_(), state);
        return old;
    }

    /** The blocks set in this chunk. */
    public Map<BlockPos, BlockState> blocks() {
        return blocks;
    }

    /** A saved block entity, made when the chunk joins its level. */
    public void setBlockEntityNbt(net.minecraft.nbt.CompoundTag tag) {
        blockEntityNbts.add(tag);
    }

    public java.util.List<net.minecraft.nbt.CompoundTag> getBlockEntityNbts() {
        return blockEntityNbts;
    }

    @Override
    public int m_141928_() {
        return height.m_141928_();
    }

    @Override
    public int m_141937_() {
        return height.m_141937_();
    }
}
