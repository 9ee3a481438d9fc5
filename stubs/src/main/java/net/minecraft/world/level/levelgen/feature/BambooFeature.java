// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.ProbabilityFeatureConfiguration;

/** Grows a bamboo stalk of a random height (5 to 16) on open ground. */
public class BambooFeature extends Feature<ProbabilityFeatureConfiguration> {
    @Override
    public boolean place(FeaturePlaceContext<ProbabilityFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        BlockPos origin = context.m_159777_();
        if (!level.m_8055_(origin).m_60795_() || !level.m_8055_(origin.m_7495_()).m_280296_()) return false;
        int height = 5 + context.m_225041_().m_188503_(12);
        for (int y = 0; y < height; y++) {
            BlockPos at = origin.m_6630_(y);
            if (!level.m_8055_(at).m_60795_()) break;
            level.m_7731_(at, Blocks.f_50571_.m_49966_(), 2);
        }
        return true;
    }
}
