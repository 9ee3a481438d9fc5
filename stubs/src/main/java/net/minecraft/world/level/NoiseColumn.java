// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The blocks of one column as a generator would lay them, from its lowest y up. */
public class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    public BlockState m_183556_(int y) {
        int i = y - minY;
        return i >= 0 && i < column.length ? column[i] : Blocks.f_50016_.m_49966_();
    }
}
