/*
 * Holds mobs with AI disabled until a stored game time, keeping the state in each mob's persistent
 * data under two keys. freezeUntil records the mob's prior no-AI flag once, then pushes the end
 * time forward and switches AI off. Every living tick event calls tick. While frozen, tick
 * re-asserts no-AI and shows purple dust; once the time has passed, it restores the flag and
 * removes both keys. releaseUntil ends a matching stasis at once.
 */
package nl.dorranor.toji.abilities.gojo;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.combat.CombatStun;

import org.joml.Vector3f;

/** Keeps mob AI disabled until a stored game time passes, then restores the original state. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class VoidStasis {
    private static final String END = "GojoVoidEnd";
    private static final String ORIGINAL = "GojoVoidOriginalNoAI";

    /**
     * Always false on the client side; otherwise compares the current game time with the stored
     * end.
     */
    public static boolean frozen(Mob mob) { return !mob.m_9236_().f_46443_ && mob.getPersistentData().m_128441_(END)
            && mob.m_9236_().m_7654_().m_129783_().m_46467_() < mob.getPersistentData().m_128454_(END); }

    /**
     * Default stasis lasts 200 ticks from now.
     */
    public static void freeze(Mob mob) { freezeUntil(mob, mob.m_9236_().m_7654_().m_129783_().m_46467_() + 200L); }

    public static void freezeUntil(Mob mob, long gameTime) {
        CompoundTag data = mob.getPersistentData();
        // The original flag is stored only on the first freeze; a re-freeze would otherwise record
        // AI as already off.
        if (!data.m_128441_(END)) data.m_128379_(ORIGINAL, CombatStun.originalNoAi(mob));
        // Max keeps the later end; a missing key reads as 0.
        data.m_128356_(END, Math.max(data.m_128454_(END), gameTime));
        mob.m_21557_(true); mob.m_21573_().m_26573_();
    }

    public static void tick(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        if (!data.m_128441_(END) || mob.m_9236_().f_46443_) return;
        if (frozen(mob)) {
            mob.m_21557_(true);
            if (mob.f_19797_ % 5 == 0 && mob.m_9236_() instanceof ServerLevel level)
                level.m_8767_(new DustParticleOptions(new Vector3f(0.7F, 0.4F, 1.0F), 0.7F),
                        mob.m_20185_(), mob.m_20186_() + mob.m_20206_() + 0.2, mob.m_20189_(),
                        4, 0.18D, 0.1D, 0.18D, 0.0D);
        } else {
            // AI stays off if a CombatStun is active or the mob had no AI before stasis.
            mob.m_21557_(CombatStun.active(mob) || data.m_128471_(ORIGINAL));
            data.m_128473_(END); data.m_128473_(ORIGINAL);
        }
    }

    /**
     * While in stasis this reports the pre-stasis flag, not the forced one.
     */
    public static boolean originalNoAi(Mob mob) { return mob.getPersistentData().m_128441_(ORIGINAL)
            ? mob.getPersistentData().m_128471_(ORIGINAL) : mob.m_21525_(); }
    public static void releaseUntil(Mob mob, long gameTime) { CompoundTag data = mob.getPersistentData();
        // Setting the end to 0 makes frozen false, so the tick call restores the mob right away.
        if (data.m_128441_(END) && data.m_128454_(END) == gameTime) { data.m_128356_(END, 0L); tick(mob); } }

    @SubscribeEvent public static void living(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Mob mob) tick(mob);
    }
}
