/*
 * Spider for the shrine trials with raised attribute values, sharing the TrialCurse tick, bite and
 * ally hooks of the other trial mobs. On the server it keeps one mob effect applied by reapplying
 * it for 100 ticks whenever it is missing or has fewer than 60 left.
 */
package nl.dorranor.toji.shrine;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.level.Level;

public final class CursedSpider extends Spider implements CursedTrialMob {

    public CursedSpider(EntityType<? extends Spider> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        // Overrides two vanilla spider values, setting them to 32 and 5.0.
        return Spider.m_33815_().m_22268_(Attributes.f_22276_, 32).m_22268_(Attributes.f_22281_, 5.0D);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        TrialCurse.tick(this);
        if (m_9236_().f_46443_) {
            return;
        }
        // Keep the effect topped up before it runs out.
        if (!m_21023_(MobEffects.f_19609_) || m_21124_(MobEffects.f_19609_).m_19557_() < 60) {
            // The effect is applied at amplifier 0 with both flags false; because the refresh
            // starts below 60 of its 100 ticks, it does not lapse while the spider keeps ticking
            // on the server.
            m_7292_(new MobEffectInstance(MobEffects.f_19609_, 100, 0, false, false));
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
