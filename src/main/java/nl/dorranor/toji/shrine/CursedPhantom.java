/*
 * Phantom for the shrine trials, with an attribute set of its own. Its tick, melee hit and ally
 * test defer to TrialCurse in the same way as the other trial mobs in this package.
 */
package nl.dorranor.toji.shrine;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.level.Level;

/**
 * Phantom variant fought in the cursed shrine trials.
 */
public final class CursedPhantom extends Phantom implements CursedTrialMob {

    public CursedPhantom(EntityType<? extends Phantom> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        // Unlike the spider variants, this builds on the generic Mob attribute base rather than
        // the parent class's, and then sets four values: 40, 9.0, 64 and 0.3.
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 40).m_22268_(Attributes.f_22281_, 9.0D)
                .m_22268_(Attributes.f_22277_, 64).m_22268_(Attributes.f_22279_, 0.3D);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // The TrialCurse hook runs after the vanilla update, on both sides.
        TrialCurse.tick(this);
        if (m_9236_().f_46443_) {
            return;
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // TrialCurse.bite receives the vanilla attack's result and decides the final one.
        return TrialCurse.bite(this, target, super.m_7327_(target));
    }

    @Override
    public boolean m_7307_(Entity other) {
        // Counts as allied if TrialCurse says so, otherwise the vanilla check decides.
        return TrialCurse.allied(this, other) || super.m_7307_(other);
    }

    // Trial mobs never despawn.
    public void m_6043_() {}
}
