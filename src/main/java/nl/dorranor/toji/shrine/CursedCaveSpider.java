/*
 * Cave spider for the shrine trials with raised attribute values. Its per-tick update, its melee
 * hit and its ally test each combine the vanilla behaviour with a TrialCurse hook.
 */
package nl.dorranor.toji.shrine;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.level.Level;

/**
 * Cave spider variant fought in the cursed shrine trials.
 */
public final class CursedCaveSpider extends CaveSpider implements CursedTrialMob {

    public CursedCaveSpider(EntityType<? extends CaveSpider> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        // Starts from the vanilla cave spider attributes and overrides two values, setting them to
        // 24 and 4.5.
        return CaveSpider.m_32267_().m_22268_(Attributes.f_22276_, 24).m_22268_(Attributes.f_22281_, 4.5D);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // TrialCurse.tick runs after the vanilla update on both client and server.
        TrialCurse.tick(this);
        if (m_9236_().f_46443_) {
            return;
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The vanilla attack runs first, and its success flag is passed to TrialCurse.bite, whose
        // answer becomes the result.
        return TrialCurse.bite(this, target, super.m_7327_(target));
    }

    @Override
    public boolean m_7307_(Entity other) {
        // TrialCurse is asked first, so the vanilla alliance check only matters when TrialCurse
        // says no.
        return TrialCurse.allied(this, other) || super.m_7307_(other);
    }

    // Trial mobs never despawn.
    public void m_6043_() {}
}
