// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    public ThrownPotion(Level level, LivingEntity shooter) {
        // The stand-in EntityType carries no POTION constant yet.
        super(null, shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42736_;
    }

    @Override
    protected float m_7139_() {
        return 0.05F;
    }

    /** Splash: every living entity within 4 blocks gets the potion's effects, then the flask is gone. */
    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (m_9236_().f_46443_) return;
        for (LivingEntity target : m_9236_().m_45976_(LivingEntity.class, m_20191_().m_82377_(4.0D, 2.0D, 4.0D))) {
            for (MobEffectInstance effect : PotionUtils.m_43547_(m_7846_())) {
                target.m_147207_(new MobEffectInstance(effect), m_19749_());
            }
        }
        m_146870_();
    }
}
