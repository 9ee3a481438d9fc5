/*
 * Applies a harmful stun on the server and, while it lasts, pins the victim to the position and
 * facing it had when first stunned, clearing its motion and fall distance each tick; mobs also
 * have AI switched off and navigation stopped. The pinned spot and a mob's prior no-AI flag live
 * in the entity's persistent data under one key. The first anchor writes that record, and the
 * first tick after the effect ends removes it and restores the flag. adaptCataclysm separately
 * shortens stun effects from the cataclysm namespace for heavenly-origin players.
 */
package nl.dorranor.toji.combat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.gojo.VoidStasis;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.village.IsaCompanion;

/** Stun effect that anchors the victim at its stun position and suspends mob AI while active. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class CombatStun extends MobEffect {
    private static final String KEY = "TojiCombatStun";
    public CombatStun() { super(MobEffectCategory.HARMFUL, 0xEAA0CC); }
    public static boolean active(Entity e) {
        return e instanceof LivingEntity l && l.m_21023_(TojiContent.COMBAT_STUN.get());
    }
    /**
     * Refuses on the client, for dead victims, for non-positive durations and for protected Isa
     * followers. Otherwise it reports whether the effect was added and anchors only when it was.
     */
    public static boolean apply(LivingEntity victim, int ticks) {
        if (victim.m_9236_().f_46443_ || !victim.m_6084_() || ticks <= 0
                || IsaCompanion.protectedFollower(victim)) return false;
        // Amplifier 0, not ambient, particles hidden, icon shown.
        boolean added = victim.m_7292_(new MobEffectInstance(TojiContent.COMBAT_STUN.get(),
                ticks, 0, false, false, true));
        if (added) anchor(victim);
        return added;
    }
    private static void anchor(LivingEntity victim) {
        // An existing record is kept, so refreshing a stun leaves the first spot in place and
        // never overwrites the saved no-AI flag with the forced true.
        if (victim.getPersistentData().m_128441_(KEY)) return;
        CompoundTag d = new CompoundTag();
        Vec3 p = victim.m_20182_();
        d.m_128347_("X", p.f_82479_);
        d.m_128347_("Y", p.f_82480_);
        d.m_128347_("Z", p.f_82481_);
        d.m_128350_("Yaw", victim.m_146908_());
        d.m_128350_("Pitch", victim.m_146909_());
        if (victim instanceof Mob m) {
            // The flag is saved as VoidStasis.originalNoAi reports it, before AI is forced off
            // below.
            d.m_128379_("NoAI", VoidStasis.originalNoAi(m));
            m.m_21557_(true);
            m.m_21573_().m_26573_();
        }
        victim.getPersistentData().m_128365_(KEY, d);
    }
    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e.m_9236_().f_46443_) return;
        if (active(e)) {
            // Anchoring again covers a stun effect that was added without going through apply.
            anchor(e);
            CompoundTag d = e.getPersistentData().m_128469_(KEY);
            // Players are moved through their connection's teleport so the client is sent the
            // corrected position; other entities are placed directly.
            if (e instanceof ServerPlayer p) p.f_8906_.m_9774_(d.m_128459_("X"), d.m_128459_("Y"),
                    d.m_128459_("Z"), d.m_128457_("Yaw"), d.m_128457_("Pitch"));
            else e.m_7678_(d.m_128459_("X"), d.m_128459_("Y"), d.m_128459_("Z"), d.m_128457_("Yaw"), d.m_128457_("Pitch"));
            // Clearing fall distance stops a victim held in the air from taking fall damage when
            // released, and the hurt-marked flag makes the zeroed velocity sync to the client.
            e.m_20256_(Vec3.f_82478_);
            e.f_19789_ = 0;
            e.f_19864_ = true;
            if (e instanceof Mob m) { m.m_21557_(true); m.m_21573_().m_26573_(); }
        } else if (e.getPersistentData().m_128441_(KEY)) {
            // After expiry, AI stays off if VoidStasis still has the mob frozen or it had no AI
            // before the stun.
            if (e instanceof Mob m) m.m_21557_(VoidStasis.frozen(m) || originalNoAi(m));
            e.getPersistentData().m_128473_(KEY);
        }
    }
    /**
     * While a stun record exists this returns the saved pre-stun flag rather than the forced one;
     * otherwise it returns the mob's current flag.
     */
    public static boolean originalNoAi(Mob mob) {
        return mob.getPersistentData().m_128441_(KEY)
                ? mob.getPersistentData().m_128469_(KEY).m_128471_("NoAI") : mob.m_21525_();
    }
    public static MobEffectInstance adaptCataclysm(LivingEntity victim, MobEffectInstance incoming) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(incoming.m_19544_());
        // Passes the effect through unchanged on the client, for non-players, non-heavenly
        // players, unregistered effects, other namespaces, paths without "stun" and durations of 1
        // or less.
        if (victim.m_9236_().f_46443_ || !(victim instanceof Player p)
                || !OriginState.isHeavenly(p) || id == null
                || !id.m_135827_().equals("cataclysm")
                || !id.m_135815_().contains("stun")
                || incoming.m_19557_() <= 1) return incoming;
        // Halves the duration, rounding up: 41 ticks becomes (41+1)/2 = 21 and 2 becomes 1.
        // Amplifier and display flags are kept.
        return new MobEffectInstance(incoming.m_19544_(),
                Math.max(1, (incoming.m_19557_() + 1) / 2), incoming.m_19564_(),
                incoming.m_19571_(), incoming.m_19572_(), incoming.m_19575_());
    }
}
