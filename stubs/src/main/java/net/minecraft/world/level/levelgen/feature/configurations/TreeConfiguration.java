// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.block.state.BlockState;

/** A tree: its trunk and its leaves, and how tall the trunk grows. */
public class TreeConfiguration {
    public final BlockState trunk;
    public final BlockState leaves;
    public final int height;

    public TreeConfiguration(BlockState trunk, BlockState leaves, int height) {
        this.trunk = trunk;
        this.leaves = leaves;
        this.height = height;
    }
}
