/*
 * Tracks one dash strike per player in a map keyed by player UUID: begin records the start, and
 * the server-side end-of-tick handler then, each tick, checks for a dive landing, sweeps the path
 * moved since the last tick for a target, and counts the dash down. While the dash ticks run,
 * active reports true and attack events against the player are cancelled. A dive that lands
 * triggers GroundSlamAbility.impact, a struck target takes CombatAttack damage and may be latched
 * through BossGrappleAbility, and either outcome ends further strikes. Logout, respawn cloning,
 * dimension change, cancel and a 100-tick age limit all drop the entry.
 */
package nl.dorranor.toji.abilities.dashattack;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.abilities.grapple.BossGrappleAbility;
import nl.dorranor.toji.abilities.groundslam.GroundSlamAbility;
import nl.dorranor.toji.animation.AbilityAnimations;
import nl.dorranor.toji.animation.AbilityPose;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;

/** Dash strike: hits the first target crossed by the dash, or slams the ground after a dive. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class DashCombatAbility {
    /**
     * Per-player dash state; previous is the position at the end of the last processed tick, so
     * each tick sweeps only the segment moved since then.
     */
    private static final class Dash {
        Vec3 previous;
        int ticks;
        int age;
        int run;
        boolean hit;
        boolean dive;
        boolean slammed;

        /**
         * run starts RUN_WINDOW ticks beyond the dash, e.g. 8 dash ticks give a run of 38; pitch
         * at or above SLAM_PITCH marks the dash as a dive.
         */
        Dash(Player player, float pitch) {
            previous = player.position();
            ticks = TojiConfig.DASH_TICKS.get();
            run = ticks + RUN_WINDOW;
            dive = pitch >= TojiConfig.SLAM_PITCH.get();
        }
    }

    /**
     * Server-side only entries, written by begin and removed by the tick handler and the clear
     * events.
     */
    private static final Map<UUID, Dash> DASHES = new HashMap<>();
    public static final int RUN_WINDOW = 30;
    public static final double RUN_SPEED = 0.22;

    public static void begin(ServerPlayer player, float pitch) {
        DASHES.put(player.getUUID(), new Dash(player, pitch));
    }

    /**
     * Turns an ongoing dash into a plain strike, so the tick handler no longer waits for a landing
     * before it can drop the entry.
     */
    public static void noDive(ServerPlayer player) {
        Dash dash = DASHES.get(player.getUUID());
        if (dash != null) {
            dash.dive = false;
        }
    }

    /**
     * Horizontal distance since the last tick, ignoring Y. The player must be on the ground, have
     * moved at least 0.132, and either sprint or move at least RUN_SPEED, so 0.15 counts while
     * sprinting but not while walking.
     */
    private static boolean running(ServerPlayer player, Dash dash) {
        double moved = Math.sqrt(Math.pow(player.getX() - dash.previous.x, 2)
                + Math.pow(player.getZ() - dash.previous.z, 2));
        return player.onGround() && (player.isSprinting() || moved >= RUN_SPEED)
                && moved >= 0.132;
    }

    public static boolean active(Player player) {
        Dash dash = DASHES.get(player.getUUID());
        // Only the dash ticks count here; the later running window does not grant immunity.
        return dash != null && dash.ticks > 0 && OriginState.isHeavenly(player) && player.isAlive();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void immune(LivingAttackEvent event) {
        // HIGHEST priority lets the cancel happen before other handlers see the attack; sources
        // tagged to bypass invulnerability still get through.
        if (event.getEntity() instanceof Player player && active(player)
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick on the server, after the player has moved.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        Dash dash = DASHES.get(player.getUUID());
        if (dash == null) {
            return;
        }
        // Pre-increment means the tick on which age reaches 101 removes the entry, so at most 100
        // ticks are processed per dash.
        if (!OriginState.isHeavenly(player) || !player.isAlive() || player.isPassenger()
                || player.isSpectator() || player.getAbilities().flying && !player.isCreative()
                || ++dash.age > 100) {
            DASHES.remove(player.getUUID());
            return;
        }
        boolean latched = BossGrappleAbility.active(player);
        // A grapple latch cancels any dive and blocks new strikes for this tick.
        if (latched) {
            dash.dive = false;
        }
        if (dash.dive && !dash.slammed && !latched) {
            // Short ray from just above the feet to 0.3 below; together with onGround, the hit
            // must be the top face of a collider block to count as landing.
            var ground = player.level().clip(new ClipContext(player.position().add(0, 0.05, 0),
                    player.position().add(0, -0.3, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            if (player.onGround() && ground.getType() != HitResult.Type.MISS
                    && ground.getDirection() == Direction.UP) {
                // Setting hit as well keeps the strike sweep below from also firing on the landing
                // tick.
                dash.hit = true;
                dash.slammed = true;
                GroundSlamAbility.impact(player);
            }
        }
        // the striking window: during the dash itself, or while still running shortly after it
        boolean window = dash.ticks > 0 || (dash.run > 0 && running(player, dash));
        // The 64 limit skips ticks where the player moved more than 8 blocks since the last tick.
        if (window && !dash.hit && !latched && player.position().distanceToSqr(dash.previous) <= 64) {
            Vec3 from = dash.previous.add(0, player.getBbHeight() * 0.5, 0);
            Vec3 to = player.position().add(0, player.getBbHeight() * 0.5, 0);
            // Box covering the player's current and previous positions, widened by 0.18, used only
            // to gather candidates.
            AABB swept = player.getBoundingBox().expandTowards(dash.previous.subtract(player.position())).inflate(0.18);
            Entity target = null;
            double best = Double.MAX_VALUE;
            for (Entity candidate : player.level().getEntities(player, swept,
                    entity -> PowerOptions.canHit(player, entity, PowerOptions.Option.PROPULSION))) {
                // Inflating by half the player's width plus 0.15 lets a mid-height segment stand
                // in for the player's body; a width of 0.6 inflates by 0.45.
                var crossing = candidate.getBoundingBox().inflate(player.getBbWidth() / 2 + 0.15).clip(from, to);
                // A candidate counts if the segment crosses it or it already touches the player's
                // box; otherwise it is skipped.
                if (!player.getBoundingBox().inflate(0.15).intersects(candidate.getBoundingBox()) && crossing.isEmpty()) {
                    continue;
                }
                // With no crossing the candidate is touching, so the line of sight is checked to
                // the current position instead.
                Vec3 point = crossing.orElse(to);
                if (player.level().clip(new ClipContext(from, point, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) {
                    continue;
                }
                // The nearest valid crossing to the start of the segment wins, which is the first
                // target the dash reaches.
                double distance = from.distanceToSqr(point);
                if (distance < best) {
                    best = distance;
                    target = candidate;
                }
            }
            if (target != null) {
                // Evaluated before the attack, so it reflects the target's health as it was before
                // this hit.
                boolean finish = player.isCreative() || BossGrappleAbility.lowHealth(player, target);
                // Marked before attacking so this dash strikes at most once even if the attack
                // deals no damage.
                dash.hit = true;
                AbilityAnimations.play(player, player.onGround() ? AbilityPose.SLASH_GROUND : AbilityPose.SLASH_AIR);
                boolean damaged = CombatAttack.attack(player, target,
                        TojiConfig.DASH_DAMAGE.get() * 1.2, false, !player.onGround());
                player.swing(InteractionHand.MAIN_HAND, true);
                // a finishing hit may latch onto the target
                if (finish && damaged && BossGrappleAbility.tryLatch(
                        player, target, BossGrappleAbility.contact(player, target))) {
                    // Returning here skips the bookkeeping below, since the entry is already gone.
                    DASHES.remove(player.getUUID());
                    return;
                }
            }
        }
        dash.previous = player.position();
        // Both counters stop at zero rather than going negative.
        dash.ticks = Math.max(0, dash.ticks - 1);
        dash.run = Math.max(0, dash.run - 1);
        // Drops the entry once the dash ticks are over, any dive has slammed, and either a hit
        // landed or the running window ran out; an unslammed dive stays until noDive or the age
        // limit.
        if (dash.ticks == 0 && (!dash.dive || dash.slammed)
                && (dash.hit || dash.run == 0)) {
            DASHES.remove(player.getUUID());
        }
    }

    /**
     * Same effect as clear, exposed for callers outside this class.
     */
    public static void cancel(Player player) {
        DASHES.remove(player.getUUID());
    }

    private static void clear(Player player) {
        DASHES.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Both old and new player share the UUID, so respawning drops any dash in progress.
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getEntity());
    }
}
