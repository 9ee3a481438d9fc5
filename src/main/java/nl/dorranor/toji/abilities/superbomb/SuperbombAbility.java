/*
 * Tracks a timed armed state per player for a gliding dive and detonates it when the player lands.
 * tryArm records an expiry tick. The per-tick handler spends that window emitting sparks and calls
 * impact once the player counts as landed. impact collects living targets around the landing
 * point, damages and launches those inside the close radius, then hits the rest within range with
 * a weaker ring. Two static maps keyed by player id carry state between the tick handler, the
 * attack listener and the cleanup handlers. Those handlers drop entries on logout, dimension
 * change and server stop.
 */
package nl.dorranor.toji.abilities.superbomb;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.dashattack.CombatAttack;
import nl.dorranor.toji.abilities.groundslam.GroundSlamAbility;
import nl.dorranor.toji.abilities.groundslam.GroundSlamVisuals;
import nl.dorranor.toji.effects.TechniqueEffects;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;

/**
 * An armed ground slam: when the player lands, a close blast and a wider
 * shockwave ring hit everything around them, while the player's own landing
 * damage is cancelled.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class SuperbombAbility {

    /** Damage type for targets inside the close blast. */
    public static final ResourceKey<DamageType> BLAST = ResourceKey
            .m_135785_(Registries.f_268580_, new ResourceLocation("tojisurvival", "superbomb"));
    /** Damage type for the shockwave ring further out, at half the blast damage. */
    public static final ResourceKey<DamageType> WAVE = ResourceKey
            .m_135785_(Registries.f_268580_, new ResourceLocation("tojisurvival", "superbomb_wave"));

    /** Ticks an armed slam stays armed. */
    public static final int WINDOW = 100;
    /** Horizontal radius of the close blast. */
    public static final double CLOSE = 3.5;
    /** Horizontal radius of the shockwave ring. */
    public static final double RANGE = 12;
    /**
     * Damage for the close blast; WAVE_DAMAGE below is what each ring target takes instead.
     */
    public static final float BLAST_DAMAGE = 20;
    public static final float WAVE_DAMAGE = 10;

    /** Player id → the last tick the slam stays armed. */
    private static final Map<UUID, Long> ARMED = new HashMap<>();
    /** Player id → the last tick the player's landing damage is cancelled. */
    private static final Map<UUID, Long> LANDED = new HashMap<>();

    /**
     * Never instantiated; all state is static and shared by every player on the server.
     */
    private SuperbombAbility() {
    }

    /** Whether the player's slam is currently armed. */
    public static boolean armed(ServerPlayer player) {
        Long until = ARMED.get(player.m_20148_());
        // The expiry tick is inclusive: armed at tick 1000 gives until 1100, so this is true at
        // 1100 and false at 1101. It does not rely on the tick handler having already removed an
        // expired entry.
        return until != null && player.m_9236_().m_46467_() <= until;
    }

    /**
     * Arms the slam if the player is gliding, Heavenly and pitched at least the
     * configured slam pitch. Returns whether it was armed.
     */
    public static boolean tryArm(ServerPlayer player, float pitch, boolean gliding) {
        // All three conditions are required. A successful call while already armed overwrites the
        // expiry and restarts the full window.
        if (!gliding || !OriginState.isHeavenly(player)
                || pitch < TojiConfig.SLAM_PITCH.get()) {
            return false;
        }
        ARMED.put(player.m_20148_(), player.m_9236_().m_46467_() + WINDOW);
        player.m_284548_().m_8767_(ParticleTypes.f_235902_,
                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 1, 0, 0, 0, 0);
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_11930_, SoundSource.PLAYERS, 1.2F, 0.6F);
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick in the END phase and only for server-side players, so client ticks
        // never touch the maps.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        Long until = ARMED.get(player.m_20148_());
        if (until == null) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        // The entry is dropped without a detonation once the window has passed or any player check
        // fails, including losing the Heavenly origin.
        if (now > until || !player.m_6084_() || player.m_5833_()
                || !OriginState.isHeavenly(player)) {
            ARMED.remove(player.m_20148_());
            return;
        }
        // Sparks around the player every other tick while armed.
        if (now % 2 == 0) {
            player.m_284548_().m_8767_(ParticleTypes.f_123796_,
                    player.m_20185_(), player.m_20186_() + 0.4, player.m_20189_(), 3, 0.15, 0.2, 0.15, 0.01);
        }
        // A second case also counts as landing, but only once the checked motion component rises
        // above -0.1: -0.08 passes while -0.5 does not.
        boolean landed = player.m_20096_()
                || (player.m_20069_() && player.m_20184_().f_82480_ > -0.1);
        if (landed) {
            // Removing the entry first means impact fires once per arming. The LANDED entry takes
            // over cancelling landing damage after armed() turns false, e.g. landing at tick 1050
            // keeps it cancelled through 1060.
            ARMED.remove(player.m_20148_());
            // Keep the player's own landing damage cancelled for a few more ticks.
            LANDED.put(player.m_20148_(), now + 10);
            impact(player);
        }
    }

    /** Cancels the player's fall and wall-impact damage while armed and just after landing. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void safeLanding(LivingAttackEvent event) {
        // Java precedence reads this as !player || (!tag && !type). The handler returns unless the
        // entity is a server player and the source matches either the tag or the damage type.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !event.getSource().m_269533_(DamageTypeTags.f_268549_)
                && !event.getSource().m_276093_(DamageTypes.f_268576_)) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        Long landed = LANDED.get(player.m_20148_());
        // LANDED entries are never removed here. A stale one simply fails the comparison until it
        // is overwritten by the next landing or cleared on logout or server stop.
        if (armed(player) || landed != null && now <= landed) {
            event.setCanceled(true);
        }
    }

    /**
     * Looks up the damage type from the level's registry on every call, with the player in both
     * source slots.
     */
    private static DamageSource source(ServerPlayer player, ResourceKey<DamageType> type) {
        return new DamageSource(
                player.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(type),
                player, player);
    }

    /**
     * Ender dragons are damaged through a call that takes one of the dragon's own fields, and
     * other entities through the plain call. Either way, the result is whether that call reported
     * the hit as applied.
     */
    private static boolean hurt(LivingEntity victim, DamageSource source, float damage) {
        if (victim instanceof EnderDragon dragon) {
            return dragon.m_31120_(dragon.f_31080_, source, damage);
        }
        return victim.m_6469_(source, damage);
    }

    /**
     * Whether a slam striking at {@code point} reaches this body: close enough
     * vertically and horizontally, and in line of sight.
     */
    private static boolean reach(ServerPlayer player, Vec3 point, LivingEntity entity, double radius) {
        // A vertical gap over 2.5 excludes the body whatever the radius.
        if (Math.abs(entity.m_20186_() - point.f_82480_) > 2.5) {
            return false;
        }
        AABB box = entity.m_20191_();
        // Clamping the slam point into the bounding box footprint gives the body's nearest
        // horizontal point, and a distance of zero when the point is inside it. Example: point x
        // 0, box x from 2 to 3 with z overlapping gives x 2. That distance of 2 is under CLOSE,
        // even if the entity's centre is farther out.
        double x = Mth.m_14008_(point.f_82479_, box.f_82288_, box.f_82291_);
        double z = Mth.m_14008_(point.f_82481_, box.f_82290_, box.f_82293_);
        if ((x - point.f_82479_) * (x - point.f_82479_) + (z - point.f_82481_) * (z - point.f_82481_)
                > radius * radius) {
            return false;
        }
        // The nearest point of the body must be visible from just above the centre.
        Vec3 to = new Vec3(x, entity.m_20186_() + Math.min(1, entity.m_20206_() * 0.5), z);
        // The ray starts one block above the slam point and checks only block colliders, ignoring
        // fluids. Any block hit blocks the strike.
        return player.m_9236_().m_45547_(new ClipContext(
                point.m_82520_(0, 1, 0), to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).m_6662_()
                == HitResult.Type.MISS;
    }

    /** The detonation at the player's position. */
    public static void impact(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 center = player.m_20182_();
        // The query box spans RANGE horizontally, 2.5 below and 3.5 above. reach then trims by
        // vertical gap, radius and sight, and PowerOptions filters out bodies the player may not
        // hit.
        List<LivingEntity> near = level.m_6443_(LivingEntity.class,
                new AABB(center.f_82479_ - RANGE, center.f_82480_ - 2.5, center.f_82481_ - RANGE,
                        center.f_82479_ + RANGE, center.f_82480_ + 3.5, center.f_82481_ + RANGE),
                entity -> PowerOptions.canHit(player, entity, PowerOptions.Option.POUND));

        // Core targets are remembered so that the ring loop skips them and nobody takes both blast
        // and wave damage.
        HashSet<LivingEntity> inCore = new HashSet<>();
        for (LivingEntity entity : near) {
            if (!reach(player, center, entity, CLOSE)) {
                continue;
            }
            inCore.add(entity);
            // Runs for every core target before the blast damage, whether or not that damage later
            // applies.
            CombatAttack.attack(player, entity, 1, false, false);
            // Knockback applies only if the damage call reported success and the target is still
            // alive afterwards.
            if (hurt(entity, source(player, BLAST), BLAST_DAMAGE) && entity.m_6084_()) {
                // The direction from the centre with its vertical part zeroed by the (1, 0, 1)
                // multiply.
                Vec3 push = entity.m_20182_().m_82546_(center).m_82542_(1, 0, 1);
                // A target almost exactly on the centre (squared length under 1e-4) gets no
                // horizontal push, which avoids normalizing a zero vector. Otherwise the push has
                // length 0.9.
                push = push.m_82556_() < 1.0E-4 ? Vec3.f_82478_ : push.m_82541_().m_82490_(0.9);
                // With an attribute value of 0.4, resist is 0.6: horizontal push becomes 0.54 and
                // upward 0.45.
                double resist = 1 - entity.m_21133_(Attributes.f_22278_);
                entity.m_20256_(entity.m_20184_()
                        .m_82520_(push.f_82479_ * resist, 0.75 * resist, push.f_82481_ * resist));
                entity.f_19864_ = true;
            }
        }
        for (LivingEntity entity : near) {
            // The ring hits everything outside the close blast that it can reach.
            if (inCore.contains(entity) || !reach(player, center, entity, RANGE)) {
                continue;
            }
            // The ring pushes half as far (0.45) with a fixed 0.35 upward, not scaled by the
            // attribute.
            if (hurt(entity, source(player, WAVE), WAVE_DAMAGE) && entity.m_6084_()) {
                Vec3 push = entity.m_20182_().m_82546_(center).m_82542_(1, 0, 1);
                push = push.m_82556_() < 1.0E-4 ? Vec3.f_82478_ : push.m_82541_().m_82490_(0.45);
                entity.m_20256_(entity.m_20184_()
                        .m_82520_(push.f_82479_, 0.35, push.f_82481_));
                entity.f_19864_ = true;
            }
        }

        level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_,
                1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.6, center.f_82481_,
                8, 1.575, 0.4, 1.575, 0);
        level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_,
                30, 1.75, 0.2, 1.75, 0.02);
        // Visuals receive both radii so the outer ring and the core can be drawn at their own
        // sizes.
        GroundSlamVisuals.show(player, RANGE, true, CLOSE);
        GroundSlamAbility.stompDebris(player);
        level.m_8767_(TojiContent.GROUND_SHOCKWAVE.get(), center.f_82479_, center.f_82480_ + 0.16, center.f_82481_,
                0, RANGE, 0, 0, 1);
        TechniqueEffects.shake(player, 1.8F, 22);
        AbilitySounds.play(player, AbilitySounds.GROUND_POUND, 1.3F, 0.7F);
        level.m_5594_(null, player.m_20183_(),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.6F, 0.6F);
        level.m_5594_(null, player.m_20183_(),
                SoundEvents.f_215771_, SoundSource.PLAYERS, 0.8F, 0.8F);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops both the armed window and any landing cancellation.
        ARMED.remove(event.getEntity().m_20148_());
        LANDED.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only the armed state is dropped here, so a landing cancellation already running still
        // runs out on its own.
        ARMED.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears both maps so no player entries carry over into another server start.
        ARMED.clear();
        LANDED.clear();
    }
}
