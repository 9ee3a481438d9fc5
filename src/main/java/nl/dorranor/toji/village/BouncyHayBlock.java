/*
 * Defines a pillar block that reflects falling entities upward and cancels fall damage. m_5548_
 * flips the sign of an entity's middle movement component and scales it by BOUNCE or HORSE_BOUNCE,
 * and m_142072_ calls m_183634_ on whatever lands.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

/**
 * A hay bale that bounces falling entities back up: 0.85× velocity reversal per contact.
 * Fall damage is suppressed. Horses, and entities riding one, are bounced higher (1.05×).
 */
public final class BouncyHayBlock extends RotatedPillarBlock {

    public static final double BOUNCE = 0.85;
    public static final double HORSE_BOUNCE = 1.05;

    public BouncyHayBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283832_)
                .m_60978_(0.5f).m_60918_(SoundType.f_56740_));
    }

    /** Bouncing cushions the fall entirely. */
    @Override public void m_142072_(Level level, BlockState state, BlockPos pos,
                                    Entity entity, float distance) {
        entity.m_183634_();
    }

    @Override public void m_5548_(BlockGetter getter, Entity entity) {
        Vec3 v = entity.m_20184_();
        // Entities for which m_20162_ is true, and any whose middle component is zero or positive,
        // get the parent behaviour unchanged, so only a negative value is reflected.
        if (entity.m_20162_() || v.f_82480_ >= 0.0) {
            super.m_5548_(getter, entity);
            return;
        }
        // The horse factor applies when the entity itself is an AbstractHorse or when the result
        // of m_20202_ is one.
        boolean horse = entity instanceof AbstractHorse || entity.m_20202_() instanceof AbstractHorse;
        double factor = horse ? HORSE_BOUNCE : BOUNCE;
        // Example: a middle component of -0.6 becomes 0.51 with BOUNCE or 0.63 with HORSE_BOUNCE,
        // and the other two components pass through unchanged.
        entity.m_20334_(v.f_82479_, -v.f_82480_ * factor, v.f_82481_);
        // The test uses the value from before reflection, so the sound plays only for contacts
        // faster than 0.25 in magnitude, and only when the getter is a Level whose f_46443_ flag
        // is false.
        if (v.f_82480_ < -0.25 && getter instanceof Level level && !level.f_46443_) {
            level.m_5594_(null, entity.m_20183_(), SoundEvents.f_12390_,
                    SoundSource.BLOCKS, 0.6f, 1.3f);
        }
    }
}
