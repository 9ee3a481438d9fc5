package nl.dorranor.toji.village;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/** Ground navigation that opens doors, lets society residents plan longer paths and lets Horserers step up two blocks. */
final class SorcererNavigation extends GroundPathNavigation {
    private final JujutsuSorcerer sorcerer;

    SorcererNavigation(JujutsuSorcerer sorcerer, Level level) {
        super(sorcerer, level);
        this.sorcerer = sorcerer;
        m_26477_(true);
    }

    @Override
    protected Path m_148222_(Set<BlockPos> targets, int reach, boolean infinite,
                             int accuracy, float followRange) {
        // Residents plan over at least 96 blocks; a larger configured range is kept.
        float range = sorcerer.societyResident()
                ? Math.max(followRange, 96.0F) : followRange;
        // Raise the step height only while the path is computed, then restore it.
        float stepHeight = sorcerer.m_274421_();
        try {
            if (sorcerer instanceof Horserer) sorcerer.m_274367_(2.0f);
            return super.m_148222_(targets, reach, infinite, accuracy, range);
        } finally {
            sorcerer.m_274367_(stepHeight);
        }
    }
}
