// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

/** Grows a tree: a trunk of its height with a cube of leaves about the top. */
public class TreeFeature extends Feature<TreeConfiguration> {
    @Override
    public boolean place(FeaturePlaceContext<TreeConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        TreeConfiguration tree = context.m_159778_();
        BlockPos origin = context.m_159777_();
        for (int y = 0; y < tree.height; y++) {
            if (!level.m_8055_(origin.m_6630_(y)).m_247087_()) return false;
        }
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = tree.height - 2; dy <= tree.height; dy++) {
                    BlockPos at = origin.m_7918_(dx, dy, dz);
                    if (level.m_8055_(at).m_60795_()) level.m_7731_(at, tree.leaves, 19);
                }
        for (int y = 0; y < tree.height; y++) level.m_7731_(origin.m_6630_(y), tree.trunk, 19);
        return true;
    }
}
