/*
 * Called for a crow each tick. When the crow is inside a Society site, it finds living sorcerers
 * within 48 blocks whose home position (or current position, if they have none) lies in the same
 * site, and visible enemies within 28 blocks. Each defender without a target gets the nearest
 * enemy that is within range of its home and allowed by SocietyDefense. A 100-tick cooldown
 * written to every defender limits how often alarms fire, and particles and a sound mark a
 * successful warning.
 */
package nl.dorranor.toji.compat;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;

import nl.dorranor.toji.raids.SocietyDefense;
import nl.dorranor.toji.raids.SocietyRaidData;
import nl.dorranor.toji.raids.SocietyRaids;
import nl.dorranor.toji.village.JujutsuSorcerer;

/** Lets a crow inside a Society site alert nearby sorcerers of that site to enemies it can see. */
public final class SocietyCrowAlarm {
    public static void tick(Mob crow) {
        if (!(crow.m_9236_() instanceof ServerLevel level) || !crow.m_6084_()) return;
        SocietyRaidData.Site site = SocietyRaids.siteAt(level, crow.m_20183_());
        if (site == null) return;
        List<JujutsuSorcerer> defenders = level.m_6443_(JujutsuSorcerer.class,
                crow.m_20191_().m_82400_(48.0),
                s -> s.m_6084_() && SocietyRaids.siteAt(level, s.m_21536_()
                        ? s.m_21534_() : s.m_20183_()) == site);
        if (defenders.isEmpty()) return;
        long now = level.m_46467_();
        // Skip while any defender's alarm is still cooling down.
        if (defenders.stream().anyMatch(d -> d.getPersistentData().m_128454_("TojiCrowAlarmUntil") > now)) return;
        List<Mob> enemies = level.m_6443_(Mob.class,
                crow.m_20191_().m_82400_(28.0),
                m -> JujutsuSorcerer.enemy(m) && crow.m_142582_(m));
        if (enemies.isEmpty()) return;
        boolean warned = false;
        for (JujutsuSorcerer guard : defenders) {
            Mob target = enemies.stream()
                    .filter(e -> SocietyDefense.homeDistance(guard, e.m_20183_()) <= 1024.0
                            && SocietyDefense.targetAllowed(guard, e))
                    .min(Comparator.comparingDouble(guard::m_20280_)).orElse(null);
            // The cooldown starts even when the guard takes no target.
            guard.getPersistentData().m_128356_("TojiCrowAlarmUntil", now + 100);
            // Guards that already have a target keep it but still receive the cooldown.
            if (target == null || guard.m_5448_() != null) continue;
            if (guard.m_5803_()) guard.m_5796_();
            guard.m_6710_(target);
            warned = true;
        }
        // The effects play once per alarm, and only if at least one guard took a target.
        if (warned) {
            level.m_8767_(ParticleTypes.f_123792_, crow.m_20185_(), crow.m_20188_() + 0.3,
                    crow.m_20189_(), 4, 0.15, 0.1, 0.15, 0);
            level.m_5594_(null, crow.m_20183_(),
                    SoundEvents.f_12210_.m_203334_(), SoundSource.NEUTRAL,
                    0.7f, 1.3f);
        }
    }

    private SocietyCrowAlarm() {
    }
}
