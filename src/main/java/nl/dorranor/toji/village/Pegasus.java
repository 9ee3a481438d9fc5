package nl.dorranor.toji.village;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The pegasus gift: a worthy rider whose horse stands in the fountain gets temporary wings.
 * While the wings last, pressing jump in the air flaps her upward.
 *
 * <p>The wings are block display entities riding the horse: two flat wool panels whose tilt is
 * interpolated between an up and a down stroke while she is airborne, and folded when she is on
 * the ground. They are removed when the gift runs out or she has no rider.</p>
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class Pegasus {

    private Pegasus() {}

    public static final String UNTIL = "TojiPegasusUntil";
    public static final String NAG = "TojiPegasusNag";
    /**
     * 90 s at 20 ticks a second is 1800 ticks; the chat message in give passes 90, so change both
     * together.
     */
    public static final int WINGS = 90 * 20;
    /**
     * 200 ticks (10 s): fall protection after the wings end, and the point at which tick sends the
     * tired message.
     */
    public static final int GRACE = 200;
    // wing tilt (deg about Z): folded -> up stroke -> down stroke
    static final float FOLDED = 18f, UP = 42f, DOWN = -22f;
    // tilt of the flap kick
    static final float STROKE = -38f;

    private static final class Wings {
        final Display[] side = new Display[2]; // [0] left, [1] right
        int beat;          // 0 = up, 1 = down, 2 = folded (not flapping)
        /**
         * Game times: nextBeat is the next wing pose change, and retry is the earliest tick at
         * which missing panels may be regrown.
         */
        long nextBeat, retry;
    }

    /**
     * Kept only in memory and keyed by the entity object; joined() re-adds horses whose UNTIL is
     * still ahead after a reload.
     */
    private static final Map<AbstractHorse, Wings> FLYING = new HashMap<>();
    // rainbow streak dropped behind a flying pegasus
    private static final DustParticleOptions[] RAINBOW = new DustParticleOptions[7];

    static {
        // Seven colours in order; trail stacks them by index, so entry i appears 0.13 blocks above
        // entry i-1.
        float[][] rgb = {
                {0.90f, 0.15f, 0.15f}, {1.00f, 0.50f, 0.05f}, {1.00f, 0.90f, 0.15f},
                {0.35f, 0.80f, 0.20f}, {0.20f, 0.55f, 1.00f}, {0.30f, 0.25f, 0.75f},
                {0.65f, 0.30f, 0.85f},
        };
        for (int i = 0; i < 7; i++)
            RAINBOW[i] = new DustParticleOptions(new Vector3f(rgb[i][0], rgb[i][1], rgb[i][2]), 1.1f);
    }

    public static boolean able(AbstractHorse horse) {
        // Llamas and camels are AbstractHorse subclasses but never get wings.
        return !(horse instanceof Llama) && !(horse instanceof Camel);
    }

    /** Worthy = quest stage 5 or carrying the Holy Horseshoe. */
    public static boolean worthy(ServerPlayer player) {
        return MeidenlifeQuest.stage(player) == 5 || HolyHorseshoeItem.carrying(player);
    }

    public static long until(AbstractHorse h) {
        // A horse never given wings reads 0 here, so flies() is false for it.
        return h.getPersistentData().m_128454_(UNTIL);
    }

    public static boolean flies(AbstractHorse h) {
        return until(h) > h.m_9236_().m_46467_();
    }

    /** True if this pegasus is actually showing her wings (the panel exists and rides her). */
    public static boolean wingsShown(AbstractHorse h) {
        Wings w = FLYING.get(h);
        // Only the left panel is checked; it counts as shown only while it is still riding this
        // horse.
        return w != null && w.side[0] != null && !w.side[0].m_213877_() && w.side[0].m_20202_() == h;
    }

    /** Ridden horses standing in water inside {@code box}: give wings to the worthy, nag the rest. */
    static void fountain(ServerLevel level, AABB box) {
        for (AbstractHorse horse : level.m_6443_(AbstractHorse.class, box,
                h -> h.m_6084_() && h.m_20069_() && h.m_6688_() instanceof ServerPlayer)) {
            if (!able(horse) || !(horse.m_6688_() instanceof ServerPlayer rider)) continue;
            long now = level.m_46467_();
            if (!worthy(rider)) {
                CompoundTag d = rider.getPersistentData();
                // The nag repeats at most every 600 ticks (30 s); a stored time ahead of now also
                // resets it.
                if (!d.m_128441_(NAG) || now < d.m_128454_(NAG) || now - d.m_128454_(NAG) > 600) {
                    d.m_128356_(NAG, now);
                    MeidenlifeQuest.say(rider,
                            "Vleuguls zijn alleen voor egte poenie-helden, stervelingg. doe eerst mijn heilugge queeste.");
                }
                continue;
            }
            // wings granted less than 100 ticks ago: don't recharge yet
            if (until(horse) - now > 1700L) continue;
            give(level, horse, rider);
        }
    }

    /** Grant (or recharge) the pegasus gift, with the full shower. */
    public static void give(ServerLevel level, AbstractHorse horse, ServerPlayer rider) {
        // Must be read before UNTIL is overwritten below, or it would always be false.
        boolean first = !flies(horse);
        // A recharge resets the timer to a full 1800 ticks from now; it does not add to the time
        // left.
        horse.getPersistentData().m_128356_(UNTIL, level.m_46467_() + WINGS);
        // This effect outlasts the wings by GRACE; the rider gets the same one.
        horse.m_7292_(new MobEffectInstance(MobEffects.f_19591_, WINGS + GRACE, 0, true, false));
        horse.m_7292_(new MobEffectInstance(MobEffects.f_19603_, WINGS, 3, true, false));
        horse.m_7292_(new MobEffectInstance(MobEffects.f_19596_, WINGS, 1, true, false));
        horse.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 0, true, false));
        rider.m_7292_(new MobEffectInstance(MobEffects.f_19591_, WINGS + GRACE, 0, true, false));
        // Only registers the horse; tick() grows the panels on its next pass.
        FLYING.computeIfAbsent(horse, h -> new Wings());

        if (first)
            MeidenlifeQuest.say(rider, "Vleuguls voor je poenie!! spring hoog en druk in de lugt nog een keer op springe om te fladderen, stervelingg. pas op voor vliegtuigen.");
        rider.m_5661_(Component.m_237110_("message.tojisurvival.pegasus.wings", 90)
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);

        level.m_8767_(ParticleTypes.f_123810_, horse.m_20185_(), horse.m_20186_() + 1.2, horse.m_20189_(),
                40, 0.8, 0.6, 0.8, 0.08);
        level.m_8767_(ParticleTypes.f_123796_, horse.m_20185_(), horse.m_20186_() + 0.6, horse.m_20189_(),
                30, 1.0, 0.3, 1.0, 0.05);
        for (DustParticleOptions d : RAINBOW)
            level.m_8767_(d, horse.m_20185_(), horse.m_20186_() + 1.0, horse.m_20189_(), 8, 1.0, 0.8, 1.0, 0.0);
        level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11893_, SoundSource.NEUTRAL, 0.8f, 1.6f);
        level.m_5594_(null, horse.m_20183_(), SoundEvents.f_276532_, SoundSource.NEUTRAL, 1.2f, 1.5f);
        level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11971_, SoundSource.NEUTRAL, 1.0f, 1.4f);
    }

    /**
     * One flap, power 1-100: an upward kick plus a push forward along her facing, both scaled by
     * power. Returns true if the flap happened.
     */
    public static boolean flap(AbstractHorse horse, int power) {
        if (!(horse.m_9236_() instanceof ServerLevel level) || !flies(horse) || horse.m_20096_() || !able(horse)) return false;
        // Power is clamped to 1..100, giving s from 0.01 to 1.0.
        double s = Mth.m_14045_(power, 1, 100) / 100.0;
        Vec3 v = horse.m_20184_();
        float yaw = horse.m_146908_() * 0.017453292f;
        // Falling speed is discarded. From rest at full power the rise is 0.42 + 0.38 = 0.80,
        // capped at 1.15; forward push is up to 0.3 along her facing.
        horse.m_20334_(v.f_82479_ - Mth.m_14031_(yaw) * 0.3 * s, Math.min(1.15, Math.max(v.f_82480_, 0) + 0.42 + 0.38 * s),
                v.f_82481_ + Mth.m_14089_(yaw) * 0.3 * s);
        horse.f_19864_ = true;
        horse.f_19812_ = true;
        horse.f_19789_ = 0f;
        Wings w = FLYING.computeIfAbsent(horse, h -> new Wings());
        pose(w, STROKE, 3); // snap the wings into the downstroke
        // Holds off the next beat for 4 ticks so it does not overwrite the stroke pose at once.
        w.nextBeat = level.m_46467_() + 4;
        level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11893_, SoundSource.NEUTRAL, 0.6f, 1.5f + level.f_46441_.m_188501_() * 0.2f);
        level.m_8767_(ParticleTypes.f_123796_, horse.m_20185_(), horse.m_20186_() + 0.2, horse.m_20189_(), 12, 0.9, 0.15, 0.9, 0.04);
        return true;
    }

    /** No fall damage while she has wings, and for a short grace after. */
    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        // Protection lasts until UNTIL + GRACE; horses never granted read UNTIL as 0.
        if (!(event.getEntity() instanceof AbstractHorse horse) || !(until(horse) + GRACE > horse.m_9236_().m_46467_())) return;
        event.setDistance(0);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Server side only; re-registers a horse whose gift is still running after a chunk or
        // world reload, since FLYING is not saved.
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof AbstractHorse horse
                && horse.getPersistentData().m_128441_(UNTIL) && flies(horse))
            FLYING.computeIfAbsent(horse, h -> new Wings());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops references to horses from the stopped server.
        FLYING.clear();
    }

    /** Animate the wings, expire the gift, and drop the rainbow trail in the air. */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the END phase.
        if (event.phase != TickEvent.Phase.END || FLYING.isEmpty()) return;
        // Iterates over a copy because entries are removed inside the loop.
        for (Map.Entry<AbstractHorse, Wings> entry : List.copyOf(FLYING.entrySet())) {
            AbstractHorse horse = entry.getKey();
            Wings w = entry.getValue();
            if (!(horse.m_9236_() instanceof ServerLevel level) || horse.m_213877_() || !horse.m_6084_()) {
                fold(w); FLYING.remove(horse); continue;
            }
            long left = until(horse) - level.m_46467_();
            ServerPlayer caster = horse.m_6688_() instanceof ServerPlayer p ? p : null;
            if (left <= 0) {
                fold(w); FLYING.remove(horse);
                if (caster != null)
                    caster.m_5661_(Component.m_237115_("message.tojisurvival.pegasus.gone").m_130940_(ChatFormatting.GRAY), true);
                level.m_8767_(ParticleTypes.f_123796_, horse.m_20185_(), horse.m_20186_() + 1.2, horse.m_20189_(), 20, 0.8, 0.3, 0.8, 0.03);
                continue;
            }
            if (caster == null) { fold(w); continue; } // no rider: fold until she's ridden again
            // Fires only on the exact tick with 200 ticks left; if she is unridden then, the
            // message is skipped.
            if (left == GRACE) caster.m_5661_(Component.m_237115_("message.tojisurvival.pegasus.tired").m_130940_(ChatFormatting.LIGHT_PURPLE), true);

            long t = level.m_46467_();
            if (!wingsShown(horse) && t >= w.retry) { // wings missing: regrow, at most once a second
                w.retry = t + 20;
                grow(level, horse, w);
            }
            // only set the panels' rotation when she actually turns
            for (Display panel : w.side) {
                // The wrapped difference keeps 359° against 1° at 2°, not 358°.
                if (panel != null && Math.abs(Mth.m_14177_(panel.m_146908_() - horse.m_146908_())) > 0.5f)
                    panel.m_146922_(horse.m_146908_());
            }
            // Water counts as not airborne, so the wings fold while she swims.
            boolean air = !horse.m_20096_() && !horse.m_20069_();
            // Both the beat and the fold wait 5 ticks between pose changes; the 5-tick
            // interpolation fills each interval.
            if (t >= w.nextBeat) {
                if (air) { w.beat = w.beat == 0 ? 1 : 0; pose(w, w.beat == 0 ? UP : DOWN, 5); }
                else if (w.beat != 2) { w.beat = 2; pose(w, FOLDED, 6); } // landed: fold and stop beating
                w.nextBeat = t + 5;
            }
            // Every other tick, to halve the particle count.
            if (air && (t & 1) == 0) trail(level, horse);
        }
    }

    /** Spawn both wing panels folded and mount them on the horse. */
    private static void grow(ServerLevel level, AbstractHorse horse, Wings w) {
        // Removes any leftover panels first so that a regrow never leaves duplicates.
        fold(w);
        for (int i = 0; i < 2; i++) {
            CompoundTag t = new CompoundTag();
            t.m_128365_("block_state", SkyShow.block("minecraft:white_wool"));
            t.m_128365_("brightness", SkyShow.light(12, 15));
            t.m_128350_("view_range", 2f);
            t.m_128405_("interpolation_duration", 4);
            t.m_128365_("transformation", wing(i == 0, FOLDED));
            Display.BlockDisplay panel = SkyShow.display(level, EntityType.f_268573_,
                    horse.m_20182_().m_82520_(0, 1.0, 0), horse.m_146908_(), t);
            // drop the panel if it can't ride the horse
            if (panel != null && !panel.m_7998_(horse, true)) { SkyShow.remove(panel); panel = null; }
            w.side[i] = panel;
        }
        w.beat = 2;
    }

    private static void fold(Wings w) {
        for (int i = 0; i < 2; i++) { SkyShow.remove(w.side[i]); w.side[i] = null; }
    }

    /**
     * A snap is the interpolation time in ticks; start_interpolation 0 starts it at once. Missing
     * or removed panels are skipped.
     */
    private static void pose(Wings w, float tilt, int snap) {
        for (int i = 0; i < 2; i++) {
            Display panel = w.side[i];
            if (panel == null || panel.m_213877_()) continue;
            CompoundTag t = new CompoundTag();
            t.m_128365_("transformation", wing(i == 0, tilt));
            t.m_128405_("interpolation_duration", snap);
            t.m_128405_("start_interpolation", 0);
            SkyShow.set(panel, t);
        }
    }

    /**
     * One wing panel in local space: extending out along X from a hinge on her back, tilted about
     * Z. The right wing mirrors the left.
     */
    static CompoundTag wing(boolean left, float tilt) {
        float len = 1.7f, thick = 0.07f, width = 0.85f;
        // The exact float match means only the FOLDED constant gets the 62° sweep; any other tilt
        // uses 12°.
        float sweep = tilt == FOLDED ? 62f : 12f; // folded wings sweep further back
        Quaternionf q = left
                ? new Quaternionf().rotateY(sweep * 0.017453292f).rotateZ(tilt * 0.017453292f)
                : new Quaternionf().rotateY(-sweep * 0.017453292f).rotateZ((180f - tilt) * 0.017453292f);
        // hinge close to her body
        Vector3f anchor = new Vector3f(left ? 0.32f : -0.32f, -0.12f, 0.12f);
        Vector3f inset = new Vector3f(0, thick / 2, width / 2).rotate(q); // centre the panel on the hinge
        return SkyShow.transform(anchor.sub(inset), q, new Vector3f(len, thick, width));
    }

    /** A streak cycling through the 7 colours, just behind her. */
    private static void trail(ServerLevel level, AbstractHorse horse) {
        float yaw = horse.m_146908_() * 0.017453292f;
        // 1.1 blocks straight behind her: the opposite of the facing vector used in flap.
        Vec3 aft = new Vec3(Mth.m_14031_(yaw) * 1.1, 0, -Mth.m_14089_(yaw) * 1.1);
        for (int i = 0; i < RAINBOW.length; i++)
            level.m_8767_(RAINBOW[i], horse.m_20185_() + aft.f_82479_, horse.m_20186_() + 0.35 + i * 0.13,
                    horse.m_20189_() + aft.f_82481_, 1, 0.05, 0.02, 0.05, 0);
        // On average one sparkle every three calls.
        if (level.f_46441_.m_188503_(3) == 0)
            level.m_8767_(ParticleTypes.f_123810_, horse.m_20185_() + aft.f_82479_, horse.m_20186_() + 0.8,
                    horse.m_20189_() + aft.f_82481_, 1, 0.2, 0.2, 0.2, 0.01);
    }
}
