/*
 * Applies per-weapon infusion effects on hit, and reacts to damage, death, logout and server-stop
 * events. Every hit route funnels into the private five-argument hit. That method reads the
 * weapon's InfusionType and resolves the target through CombatTargets.root. It then runs at most
 * one type-specific proc and hands off to stack sync, effect rules and resonance. Per-victim state
 * lives in the victim's persistent data under the string keys below, while per-player cooldowns
 * and counters live in the static STATES map. The particle and sound helpers at the end are shared
 * by the procs.
 */
package nl.dorranor.toji.infusion;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.combat.ChargedWeaponHitEvent;
import nl.dorranor.toji.combat.CombatStun;
import nl.dorranor.toji.kit.SpearProjectile;
import nl.dorranor.toji.origins.PowerPvP;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class InfusionProcs {
    /** Persistent-data keys holding the UUID of the player who applied each effect. */
    public static final String SEARING_BY = "TojiSearingBy";
    public static final String BRAND_BY = "TojiBrandBy";
    public static final String LOCK_BY = "TojiLockBy";

    /** The Leviathan's Abyssal-Pressure mark on a victim, keyed to the player who applied it. */
    public static final String PRESSURE_BY = "TojiPressureBy";
    /**
     * These are tick values compared against now: PRESSURE_UNTIL ends the mark, PRESSURE_READY
     * blocks new stacks until it passes, and PRESSURE_HEALED counts heals granted under the
     * current mark, reset to 0 by pressure.
     */
    public static final String PRESSURE_UNTIL = "TojiPressureUntil";
    public static final String PRESSURE_READY = "TojiPressureReady";
    public static final String PRESSURE_HEALED = "TojiPressureHealed";

    /** The Leviathan's stack tracking on a victim. */
    public static final String ABYSS = "TojiAbyssStacks";
    /**
     * ABYSS_UNTIL is the tick before which a new hit adds to ABYSS; a hit at or after it restarts
     * the count at 1.
     */
    public static final String ABYSS_UNTIL = "TojiAbyssUntil";

    /** Scylla's static stacks on a victim. */
    public static final String STATIC = "TojiStaticStacks";
    /**
     * Same window rule as ABYSS_UNTIL: STATIC_UNTIL is pushed 120 ticks ahead on every Scylla hit,
     * so stacks only build while hits come within that gap.
     */
    public static final String STATIC_UNTIL = "TojiStaticUntil";

    /** Per-player aggregate cooldowns and hit counters, keyed by holder UUID. */
    static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * Damage whose type is in this tag grants no Vengeance in gainVengeance.
     */
    private static final TagKey<DamageType> DOT = TagKey.m_203882_(Registries.f_268580_,
            new net.minecraft.resources.ResourceLocation("tojisurvival", "damage_over_time"));

    /**
     * runeHits and lockHits count hits toward a proc and echoCharges counts banked Echo procs;
     * each long field is a ready or expiry tick compared to now. All start at zero, so every
     * cooldown is ready on a fresh State.
     */
    static final class State {
        int runeHits, lockHits, echoCharges;
        long runeReady, lockReady, soulReady, shellReady, staticReady, vengeanceNext, echoUntil;
    }

    private InfusionProcs() {
    }

    /** Any charged weapon hit lands its procs. */
    @SubscribeEvent
    public static void chargedHit(ChargedWeaponHitEvent event) {
        // Routed through the four-argument overload, so a charged hit always carries a null
        // projectile source.
        hit(event.player, event.target, event.weapon, false);
    }

    /** A thrown spear hit lands its procs. */
    public static void thrownHit(ServerPlayer player, LivingEntity target, ItemStack spear) {
        hit(player, target, spear, true, null);
    }

    /** A thrown spear hit, with the projectile that carried it. */
    public static void thrownHit(ServerPlayer player, LivingEntity target, ItemStack spear, Entity projectile) {
        hit(player, target, spear, true, projectile);
    }

    /** Dispatch by the weapon's stored infusion type. */
    public static void hit(ServerPlayer player, LivingEntity target, ItemStack weapon, boolean thrown) {
        // Public entry for callers without a projectile; passes null as the source.
        hit(player, target, weapon, thrown, null);
    }

    /**
     * {@code source} is the thrown projectile, or {@code null} for a non-thrown hit.
     */
    private static void hit(ServerPlayer player, LivingEntity target, ItemStack weapon, boolean thrown, Entity source) {
        // A weapon with no stored infusion yields null and ends here; the second test stops all
        // work when the flag on the player's level is set.
        InfusionType type = InfusionData.get(weapon);
        if (type == null || player.m_9236_().f_46443_) {
            return;
        }
        // Procs, stack sync and effects all act on the entity CombatTargets.root returns rather
        // than on target itself; a non-living result drops the hit entirely.
        var resolved = CombatTargets.root(target);
        if (!(resolved instanceof net.minecraft.world.entity.LivingEntity root)) {
            return;
        }
        // now is read once and passed to every proc, so all cooldown checks within one hit compare
        // against the same tick.
        long now = player.m_284548_().m_46467_();
        State s = state(player);
        // heat and brand take no State or now because their stacking and timing ride on the mob
        // effect's own amplifier and duration.
        switch (type) {
            case ENDER_GUARDIAN -> voidRune(player, root, s, now);
            case NETHERITE_MONSTROSITY -> heat(player, root);
            case IGNIS -> brand(player, root);
            case THE_HARBINGER -> lockOn(player, root, s, now);
            case THE_LEVIATHAN -> abyss(player, root, now);
            case ANCIENT_REMNANT -> erosion(player, root, s, now);
            case MALEDICTUS -> vengeanceHit(player, root, s, now);
            case SCYLLA -> staticCharge(player, root, s, now);
            default -> {
            }
        }
        // Runs after the proc, so the synced stacks include the hit just applied.
        if (InfusionStacksSync.stacks(type)) {
            InfusionStacksSync.sync(root, type);
        }
        InfusionFxRules.hit(player, root, weapon, type, thrown, source);
        InfusionResonance.hit(player, root, weapon, thrown);
    }

    /** Void Rune: every 4th hit places a void rune under the foe. 6s cooldown. */
    private static void voidRune(ServerPlayer p, net.minecraft.world.entity.LivingEntity victim, State s, long now) {
        // While on cooldown hits are not counted at all, so all four hits needed for the next rune
        // land after runeReady.
        if (now < s.runeReady) {
            return;
        }
        s.runeHits++;
        if (s.runeHits < 4) {
            return;
        }
        s.runeHits = 0;
        // Worked example: hits 1 to 3 only count; hit 4 resets runeHits, sets runeReady 120 ticks
        // (the 6s above) ahead and places the rune.
        s.runeReady = now + 120L;
        InfusionWorld.rune(p, victim.m_20182_(), 15);
    }

    /** The Void Rune eruption: damages nearby foes, pulls them toward the center and stuns them. */
    static void erupt(ServerPlayer p, Vec3 center) {
        ServerLevel level = p.m_284548_();
        // Two passes: a 2.0 radius for 5.0 damage, then a 4.0 radius for pull and stun, so a foe
        // within 2.0 gets both.
        for (net.minecraft.world.entity.LivingEntity e : InfusionDamage.around(p, center, 2.0, null)) {
            InfusionDamage.deal(e, "infusion_void", p, 5.0f);
        }
        for (net.minecraft.world.entity.LivingEntity e : InfusionDamage.around(p, center, 4.0, null)) {
            // The test runs after the damage pass; any InfusionDamage.boss is skipped, so bosses
            // take damage but are never pulled or stunned.
            if (!e.m_6084_() || InfusionDamage.boss(e)) {
                continue;
            }
            Vec3 push = new Vec3(center.f_82479_ - e.m_20185_(), 0.0, center.f_82481_ - e.m_20189_());
            double d = push.m_82553_();
            // Foes within 0.3 of the center are not moved but are still stunned; push has its
            // middle component zeroed, so only the other two axes shift.
            if (d > 0.3) {
                Vec3 dir = push.m_82541_();
                // Aim for up to 1.5 blocks toward the center, but shrink the shift
                // until it is collision-free.
                Vec3 desired = dir.m_82490_(Math.min(1.5, d - 0.3));
                // Tries fractions 1.0, 0.75, 0.5 and 0.25 of desired, and the loop ends before
                // 0.0, so if none fits the foe stays put. Example: d = 1.0 gives desired length
                // 0.7, then 0.525, 0.35 and 0.175.
                for (double f = 1.0; f > 0.2; f -= 0.25) {
                    AABB shifted = e.m_20191_().m_82383_(desired.m_82490_(f));
                    if (level.m_45756_(e, shifted)) {
                        e.m_6021_(e.m_20185_() + desired.f_82479_ * f, e.m_20186_(), e.m_20189_() + desired.f_82481_ * f);
                        break;
                    }
                }
            }
            // The stun is applied whether or not the pull found a free spot.
            CombatStun.apply(e, 6);
        }
        burst(level, center.m_82520_(0, 0.1, 0), dust(InfusionType.ENDER_GUARDIAN), 40, 1.2, 0.2);
        burst(level, center.m_82520_(0, 0.5, 0), ParticleTypes.f_123789_, 30, 0.8, 0.6);
        sound(level, center, SoundEvents.f_11897_, 1.0f, 0.6f);
        sound(level, center, SoundEvents.f_276532_, 1.0f, 0.7f);
    }

    /** Netherite Monstrosity: 6s searing, +1 amplifier per hit; a hit at amplifier 4 detonates it. */
    private static void heat(ServerPlayer p, net.minecraft.world.entity.LivingEntity victim) {
        // The Searing amplifier is the stack. Hits 1 to 5 raise it from 0 to 4, and the sixth
        // consecutive hit, arriving at amplifier 4, detonates instead.
        MobEffectInstance current = victim.m_21124_(Infusions.SEARING.get());
        if (current != null && current.m_19564_() >= 4) {
            // The effect is removed before the blast, so the next hit starts over at amplifier 0.
            victim.m_21195_(Infusions.SEARING.get());
            Vec3 center = victim.m_20182_();
            for (net.minecraft.world.entity.LivingEntity e : InfusionDamage.around(p, center, 2.0, victim)) {
                // Heat-resistant foes take half, 3.5 instead of 7.0.
                float amount = InfusionDamage.heatResistant(e) ? 3.5f : 7.0f;
                InfusionDamage.deal(e, "infusion_heat", p, amount);
            }
            // A lingering 3s heat zone where the burst lands.
            InfusionWorld.zone(p, center, 1.5, 60, 2.0f, "infusion_heat", InfusionType.NETHERITE_MONSTROSITY);
            ServerLevel level = p.m_284548_();
            burst(level, center.m_82520_(0, 0.6, 0), ParticleTypes.f_123756_, 14, 0.6, 0.4);
            burst(level, center.m_82520_(0, 0.5, 0), ParticleTypes.f_123744_, 30, 1.0, 0.4);
            sound(level, center, SoundEvents.f_11913_, 0.6f, 1.4f);
            sound(level, center, SoundEvents.f_12032_, 1.0f, 0.8f);
            return;
        }
        // Capped at 4 so the detonation branch above is reachable; each hit refreshes the 120-tick
        // duration, the 6s in the method comment.
        int amp = current == null ? 0 : Math.min(4, current.m_19564_() + 1);
        // Overwrites any earlier applier's UUID, so the latest hitter owns the effect.
        victim.getPersistentData().m_128362_(SEARING_BY, p.m_20148_());
        victim.m_147207_(new MobEffectInstance(Infusions.SEARING.get(), 120, amp, false, true, true), p);
        // The particle count grows with the stack: 4 at amplifier 0 up to 12 at amplifier 4.
        burst(p.m_284548_(), victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.6, 0),
                ParticleTypes.f_175834_, 4 + amp * 2, 0.3, 0.3);
    }

    /** Blazing Brand: a 3s mark, stronger while the holder is in Soul Phase. */
    static void brand(ServerPlayer p, net.minecraft.world.entity.LivingEntity victim) {
        boolean soul = p.m_21023_(Infusions.SOUL_PHASE.get());
        victim.getPersistentData().m_128362_(BRAND_BY, p.m_20148_());
        // Amplifier 1 while the holder has Soul Phase, else 0; 60 ticks is the 3s mark.
        victim.m_147207_(new MobEffectInstance(Infusions.BLAZING_BRAND.get(), 60, soul ? 1 : 0, false, true, true), p);
        burst(p.m_284548_(), victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0),
                soul ? ParticleTypes.f_123745_ : ParticleTypes.f_123744_, 8, 0.3, 0.4);
    }

    /** Soul Phase: triggers when a non-lethal hit drops the Ignis holder below 40% health. 60s cooldown. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void soulPhase(net.minecraftforge.event.entity.living.LivingDamageEvent event) {
        // LOWEST priority runs this after other handlers, so the amount read is the one they left.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getAmount() <= 0.0f
                || InfusionData.held(p) != InfusionType.IGNIS) {
            return;
        }
        // Health after the hit is estimated as current health minus the amount. Example: max 20,
        // health 10, amount 3 gives 7 < 8 and triggers; amount 10 gives 0, a lethal hit, and is
        // skipped.
        float after = p.m_21223_() - event.getAmount();
        if (after <= 0.0f || after >= p.m_21233_() * 0.4f) {
            return;
        }
        long now = p.m_284548_().m_46467_();
        State s = state(p);
        if (now < s.soulReady) {
            return;
        }
        // The 1200-tick (60s) cooldown starts when the phase triggers; Soul Phase itself lasts 240
        // ticks.
        s.soulReady = now + 1200L;
        p.m_7292_(new MobEffectInstance(Infusions.SOUL_PHASE.get(), 240, 0, false, true, true));
        ServerLevel level = p.m_284548_();
        aroundFeet(level, p, ParticleTypes.f_123745_, 24);
        sound(level, p.m_20182_(), SoundEvents.f_12404_, 1.0f, 0.8f);
        sound(level, p.m_20182_(), SoundEvents.f_11705_, 0.7f, 0.6f);
    }

    /** Target Lock: the first hit locks the victim; every 3rd hit on a locked victim fires 3 missiles. 5s cooldown. */
    private static void lockOn(ServerPlayer p, net.minecraft.world.entity.LivingEntity victim, State s, long now) {
        var data = victim.getPersistentData();
        // locked holds only if the victim has Target Lock and LOCK_BY matches this player, so
        // another player's lock counts as unlocked and is taken over below.
        boolean locked = victim.m_21023_(Infusions.TARGET_LOCK.get())
                && data.m_128403_(LOCK_BY) && data.m_128342_(LOCK_BY).equals(p.m_20148_());
        // The lock is refreshed on every hit, including hits during the cooldown, so it does not
        // lapse while waiting.
        data.m_128362_(LOCK_BY, p.m_20148_());
        victim.m_147207_(new MobEffectInstance(Infusions.TARGET_LOCK.get(), 120, 0, false, false, true), p);
        if (!locked) {
            sound(p.m_284548_(), victim.m_20182_(), SoundEvents.f_12170_.m_203334_(), 0.8f, 1.8f);
            return;
        }
        if (now < s.lockReady) {
            return;
        }
        // lockHits lives in the player's State, not on the victim, so hits on different locked
        // victims add to one counter.
        s.lockHits++;
        if (s.lockHits < 3) {
            return;
        }
        s.lockHits = 0;
        s.lockReady = now + 100L;
        // Three missiles, with the third argument stepping 0, 3, 6 and the fourth 0, 1, 2.
        for (int i = 0; i < 3; i++) {
            InfusionWorld.missile(p, victim, i * 3, i);
        }
    }

    /** The Leviathan: 3 stacked hits apply Abyssal Pressure; hits on a pressured victim heal 1 (max 3 per pressure). */
    private static void abyss(ServerPlayer p, net.minecraft.world.entity.LivingEntity victim, long now) {
        var data = victim.getPersistentData();
        // While this player's pressure is active, hits heal instead of stacking. Healing stops
        // after three per mark, and a hit at full health neither heals nor uses up one of the
        // three.
        if (pressured(victim, p, now)) {
            int healed = data.m_128451_(PRESSURE_HEALED);
            if (healed < 3 && p.m_21223_() < p.m_21233_()) {
                p.m_5634_(1.0f);
                data.m_128405_(PRESSURE_HEALED, healed + 1);
                aroundFeet(p.m_284548_(), p, dust(InfusionType.THE_LEVIATHAN), 6);
            }
            return;
        }
        // PRESSURE_READY lies 200 ticks after a mark was applied and blocks stacking until then.
        if (now < data.m_128454_(PRESSURE_READY)) {
            return;
        }
        // Example: hits at ticks 0, 100 and 200 give stacks 1, 2 and 3, because each lands inside
        // the 160-tick window set by the previous hit; a gap of 160 or more restarts at 1.
        int stacks = now < data.m_128454_(ABYSS_UNTIL) ? data.m_128451_(ABYSS) + 1 : 1;
        data.m_128356_(ABYSS_UNTIL, now + 160L);
        if (stacks < 3) {
            data.m_128405_(ABYSS, stacks);
            burst(p.m_284548_(), victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0),
                    dust(InfusionType.THE_LEVIATHAN), 4 * stacks, 0.3, 0.3);
            return;
        }
        // The third stack is never stored; pressure removes ABYSS instead.
        pressure(p, victim, now);
        ServerLevel level = p.m_284548_();
        burst(level, victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0), ParticleTypes.f_123765_, 20, 0.4, 0.5);
        burst(level, victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0), dust(InfusionType.THE_LEVIATHAN), 24, 0.6, 0.6);
        sound(level, victim.m_20182_(), SoundEvents.f_11880_, 0.4f, 1.6f);
    }

    /** Applies Abyssal Pressure to the victim. */
    static void pressure(ServerPlayer p, net.minecraft.world.entity.LivingEntity victim, long now) {
        // Timeline from now: the mark lasts 100 ticks and stacking stays blocked until tick 200,
        // leaving 100 ticks after the mark ends. The heal counter restarts at 0.
        var data = victim.getPersistentData();
        data.m_128473_(ABYSS);
        data.m_128362_(PRESSURE_BY, p.m_20148_());
        data.m_128356_(PRESSURE_UNTIL, now + 100L);
        data.m_128356_(PRESSURE_READY, now + 200L);
        data.m_128405_(PRESSURE_HEALED, 0);
        victim.m_147207_(new MobEffectInstance(Infusions.ABYSSAL_PRESSURE.get(), 100, 0, false, true, true), p);
    }

    /** Whether {@code victim} is currently Abyssal-Pressured by {@code by}. */
    static boolean pressured(net.minecraft.world.entity.LivingEntity victim, Player by, long now) {
        var data = victim.getPersistentData();
        // The mark counts only for the player stored in PRESSURE_BY and only before
        // PRESSURE_UNTIL; hurt uses this same test for its 15% bonus.
        return now < data.m_128454_(PRESSURE_UNTIL) && data.m_128403_(PRESSURE_BY)
                && data.m_128342_(PRESSURE_BY).equals(by.m_20148_());
    }

    /** Ancient Remnant: 6s stacking erosion; at 4 stacks grants a 6s Sandstone Shell. */
    private static void erosion(ServerPlayer p, net.minecraft.world.entity.LivingEntity victim, State s, long now) {
        MobEffectInstance current = victim.m_21124_(Infusions.SAND_EROSION.get());
        // As in heat, the stack is the effect amplifier, capped at 4 and refreshed for 120 ticks
        // on each hit.
        int amp = current == null ? 0 : Math.min(4, current.m_19564_() + 1);
        victim.m_147207_(new MobEffectInstance(Infusions.SAND_EROSION.get(), 120, amp, false, true, true), p);
        ServerLevel level = p.m_284548_();
        burst(level, victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0),
                dust(InfusionType.ANCIENT_REMNANT), 5 + amp * 2, 0.35, 0.4);
        // amp + 1 is the stack count, so the fourth hit in a chain grants the shell. Later hits
        // grant it again once the 300-tick cooldown passes, and the shell lasts 120 ticks.
        if (amp + 1 >= 4 && now >= s.shellReady) {
            s.shellReady = now + 300L;
            p.m_7292_(new MobEffectInstance(Infusions.SANDSTONE_SHELL.get(), 120, 0, false, true, true));
            aroundFeet(level, p, dust(InfusionType.ANCIENT_REMNANT), 18);
            sound(level, p.m_20182_(), SoundEvents.f_12334_, 1.0f, 0.6f);
            sound(level, p.m_20182_(), SoundEvents.f_11676_, 1.0f, 0.8f);
        }
    }

    /** Maledictus on-hit: spend Vengeance for a phantom burst, and spend a banked Echo charge if any. */
    private static void vengeanceHit(ServerPlayer p, net.minecraft.world.entity.LivingEntity victim, State s, long now) {
        ServerLevel level = p.m_284548_();
        MobEffectInstance vengeance = p.m_21124_(Infusions.VENGEANCE.get());
        if (vengeance != null) {
            // The Vengeance amplifier plus one is the stack count, and the whole effect is spent
            // at once. Example: amplifier 2 gives 3 stacks, 7.5 damage and 30 dust particles.
            int stacks = vengeance.m_19564_() + 1;
            p.m_21195_(Infusions.VENGEANCE.get());
            InfusionDamage.deal(victim, "infusion_phantom", p, 2.5f * stacks);
            burst(level, victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0),
                    dust(InfusionType.MALEDICTUS), 10 * stacks, 0.4, 0.6);
            burst(level, victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0),
                    ParticleTypes.f_235898_, 3 * stacks, 0.3, 0.5);
            sound(level, victim.m_20182_(), SoundEvents.f_12404_, 1.0f, 1.2f);
        }
        // Charges are spent one per hit only before echoUntil; expired charges stay in State but
        // are ignored until kill resets them.
        if (s.echoCharges > 0 && now < s.echoUntil) {
            s.echoCharges--;
            // Echo damage is 0.4 of the attribute value read from the player, e.g. 10 gives 4.0.
            float amount = (float) p.m_21133_(Attributes.f_22281_) * 0.4f;
            InfusionWorld.echo(p, victim, 6, amount);
        }
    }

    /** Maledictus Vengeance gain (capped, at most once every 2 seconds). */
    private static void gainVengeance(ServerPlayer p, DamageSource source) {
        // Called from hurt whenever the damaged entity is a ServerPlayer.
        if (InfusionData.held(p) != InfusionType.MALEDICTUS) {
            return;
        }
        Entity attacker = source.m_7639_();
        // Non-living or absent attackers, self-damage, infusion damage, the DamageTypeTags tag and
        // the DOT tag all yield nothing, so the class's own proc damage never feeds Vengeance.
        if (!(attacker instanceof LivingEntity) || attacker == p
                || source.m_269533_(InfusionDamage.INFUSION_DAMAGE)
                || source.m_269533_(DamageTypeTags.f_268549_) || source.m_269533_(DOT)) {
            return;
        }
        // No gain from players the PvP rules don't allow.
        if (attacker instanceof Player attackerPlayer && !PowerPvP.allowed(p, attackerPlayer)) {
            return;
        }
        long now = p.m_284548_().m_46467_();
        State s = state(p);
        // The 40-tick gate is set only on a successful gain, so at most one stack per 2s. The
        // amplifier caps at 2, three stacks, and each gain refreshes the 160-tick duration.
        if (now < s.vengeanceNext) {
            return;
        }
        s.vengeanceNext = now + 40L;
        MobEffectInstance current = p.m_21124_(Infusions.VENGEANCE.get());
        int amp = current == null ? 0 : Math.min(2, current.m_19564_() + 1);
        p.m_7292_(new MobEffectInstance(Infusions.VENGEANCE.get(), 160, amp, false, true, true));
        aroundFeet(p.m_284548_(), p, dust(InfusionType.MALEDICTUS), 8);
    }

    /** Maledictus kill: a weapon kill banks 2 Echo charges (5s). */
    @SubscribeEvent
    public static void kill(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        // Only kills credited to a ServerPlayer holding a Maledictus weapon go further.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer p)
                || InfusionData.held(p) != InfusionType.MALEDICTUS) {
            return;
        }
        DamageSource source = event.getSource();
        // A kill counts as a weapon kill through the DamageTypes key check, a SpearProjectile
        // direct source, or infusion damage.
        boolean weapon = source.m_276093_(DamageTypes.f_268464_) || source.m_7640_() instanceof SpearProjectile
                || source.m_269533_(InfusionDamage.INFUSION_DAMAGE);
        if (!weapon || event.getEntity() == p) {
            return;
        }
        State s = state(p);
        // Charges are set to 2 rather than added, so repeated kills never bank more than two; each
        // kill restarts the 100-tick (5s) window.
        s.echoCharges = 2;
        s.echoUntil = p.m_284548_().m_46467_() + 100L;
        aroundFeet(p.m_284548_(), p, ParticleTypes.f_235898_, 5);
        sound(p.m_284548_(), p.m_20182_(), SoundEvents.f_12404_, 0.8f, 0.7f);
    }

    /** Scylla on-hit: 3 stacks within 6s detonate with chain lightning; otherwise add a stack. */
    private static void staticCharge(ServerPlayer p, net.minecraft.world.entity.LivingEntity victim, State s, long now) {
        var data = victim.getPersistentData();
        // Stacks follow the same window rule as abyss, with a 120-tick gap.
        int stacks = now < data.m_128454_(STATIC_UNTIL) ? data.m_128451_(STATIC) + 1 : 1;
        data.m_128356_(STATIC_UNTIL, now + 120L);
        ServerLevel level = p.m_284548_();
        // During the 80-tick cooldown a third stack does not detonate. It is stored, capped at 3,
        // and a later hit within the window can detonate once staticReady passes.
        if (stacks >= 3 && now >= s.staticReady) {
            data.m_128473_(STATIC);
            victim.m_21195_(Infusions.STATIC_CHARGE.get());
            s.staticReady = now + 80L;
            Vec3 from = victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.6, 0);
            // The primary victim takes 2.0, or 3.0 when wet; chained foes take 3.0, or 4.5 when
            // wet.
            InfusionDamage.deal(victim, "infusion_lightning", p, wet(victim) ? 3.0f : 2.0f);
            // Prefer wet targets, then nearest; at most three chained targets.
            List<net.minecraft.world.entity.LivingEntity> chain = InfusionDamage.around(p, victim.m_20182_(), 5.0, null).stream()
                    .filter(e -> e != victim)
                    .sorted(Comparator.comparing((net.minecraft.world.entity.LivingEntity e) -> !wet(e))
                            .thenComparingDouble(e -> e.m_20280_(victim)))
                    .limit(3).toList();
            // Sorting on !wet puts wet foes first because false orders before true. Every arc
            // starts from the same point above the victim, not from the previous foe.
            for (net.minecraft.world.entity.LivingEntity e : chain) {
                Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() * 0.6, 0);
                InfusionWorld.arc(level, from, to);
                InfusionDamage.deal(e, "infusion_lightning", p, wet(e) ? 4.5f : 3.0f);
            }
            burst(level, from, ParticleTypes.f_175830_, 25, 0.4, 0.6);
            sound(level, victim.m_20182_(), SoundEvents.f_12089_, 0.5f, 1.6f);
            sound(level, victim.m_20182_(), SoundEvents.f_12517_, 0.6f, 1.8f);
            return;
        }
        // The stored count and the amplifier both cap at 3, and the amplifier is stacks minus one,
        // so stacks 1, 2 and a capped 3 give amplifiers 0, 1 and 2.
        data.m_128405_(STATIC, Math.min(stacks, 3));
        victim.m_147207_(new MobEffectInstance(Infusions.STATIC_CHARGE.get(), 120, Math.min(stacks, 3) - 1, false, true, true), p);
        burst(level, victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.6, 0), ParticleTypes.f_175830_, 4 * stacks, 0.3, 0.4);
    }

    /** Wet targets take more lightning damage. */
    static boolean wet(net.minecraft.world.entity.LivingEntity e) {
        return e.m_20071_();
    }

    /** Abyssal Pressure: +15% damage from the marking player. Ignis Soul Phase: +15% weapon damage. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGH)
    public static void hurt(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        // HIGH priority applies these multipliers before lower-priority handlers read the amount.
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        if (victim.m_9236_().f_46443_ || event.getAmount() <= 0.0f) {
            return;
        }
        // Bosses remember being hit by a player.
        if (source.m_7639_() instanceof Player && victim.m_6095_().m_204039_(InfusionDamage.INFUSION_BOSSES)) {
            // The flag is a plain boolean in persistent data, and this class never clears it.
            victim.getPersistentData().m_128379_("TojiInfusionPlayerHit", true);
        }
        // Infusion damage is excluded, so procs never get the bonuses. Both bonuses multiply: a
        // pressured victim struck by an Ignis weapon in Soul Phase takes 1.15 × 1.15 ≈ 1.32 times,
        // e.g. 10 becomes about 13.2.
        if (source.m_7639_() instanceof ServerPlayer p
                && !source.m_269533_(InfusionDamage.INFUSION_DAMAGE)) {
            long now = p.m_284548_().m_46467_();
            float amount = event.getAmount();
            if (pressured(victim, p, now)) {
                amount *= 1.15f;
            }
            boolean weaponHit = source.m_276093_(DamageTypes.f_268464_)
                    || source.m_7640_() instanceof SpearProjectile;
            if (weaponHit && p.m_21023_(Infusions.SOUL_PHASE.get())
                    && weaponType(p, source) == InfusionType.IGNIS) {
                amount *= 1.15f;
            }
            event.setAmount(amount);
        }
        // Vengeance gain is checked for every damage source reaching a player; gainVengeance does
        // its own filtering.
        if (victim instanceof ServerPlayer p) {
            gainVengeance(p, source);
        }
    }

    /** The infusion behind a weapon hit - a thrown spear's own stack, else the wielder's. */
    private static InfusionType weaponType(ServerPlayer p, DamageSource source) {
        // A thrown spear reports the infusion on its own stack, so swapping held items after a
        // throw does not change the result.
        if (source.m_7640_() instanceof SpearProjectile spear) {
            return InfusionData.get(spear.stack());
        }
        return InfusionData.held(p);
    }

    @SubscribeEvent
    public static void logout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry resets every cooldown and counter for that player; state recreates a
        // fresh one on next use.
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        // Clearing the map keeps no player's cooldowns or counters across a server stop.
        STATES.clear();
    }

    static State state(Player p) {
        return STATES.computeIfAbsent(p.m_20148_(), id -> new State());
    }

    static DustParticleOptions dust(InfusionType type) {
        // particleColor is read as 0xRRGGBB and scaled to 0..1, e.g. 0x80FF00 gives about 0.5,
        // 1.0, 0.0, drawn at size 1.2.
        int c = type.particleColor;
        return new DustParticleOptions(new Vector3f(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f), 1.2f);
    }

    static void burst(ServerLevel level, Vec3 at, net.minecraft.core.particles.ParticleOptions particle,
                      int count, double spread, double speed) {
        // The middle spread is 0.6 of spread, and speed is scaled by 0.1, so callers pass speed
        // ten times larger than what is sent.
        level.m_8767_(particle, at.f_82479_, at.f_82480_, at.f_82481_, count, spread, spread * 0.6, spread, speed * 0.1);
    }

    static void aroundFeet(ServerLevel level, Player p, net.minecraft.core.particles.ParticleOptions particle, int count) {
        for (int i = 0; i < count; i++) {
            // Each particle sits at a random angle on a ring of radius 0.95 to 1.3 around the
            // player, raised 0.05 to 0.5.
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double r = 0.95 + level.f_46441_.m_188500_() * 0.35;
            // Dust around the feet is drawn smaller than in bursts.
            net.minecraft.core.particles.ParticleOptions small = particle instanceof DustParticleOptions dust
                    ? new DustParticleOptions(dust.m_252837_(), 0.65f) : particle;
            level.m_8767_(small, p.m_20185_() + Math.cos(a) * r,
                    p.m_20186_() + 0.05 + level.f_46441_.m_188500_() * 0.45, p.m_20189_() + Math.sin(a) * r,
                    1, 0.0, 0.02, 0.0, 0.01);
        }
    }

    static void sound(ServerLevel level, Vec3 at, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        // Played at the given point in the PLAYERS sound category, with null passed as the first
        // argument.
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, volume, pitch);
    }
}
