/*
 * Client-side manager for infusion attack visuals. It turns local attack clicks and server packets
 * into short-lived records for slashes, thrusts, impact bursts, ground cracks, art scenes and
 * stack pips, and builds spear-projectile trails itself each tick. Each record is checked, stamped
 * with level time plus partial tick, and held in a bounded queue or map. The client tick expires
 * old records, updates trails and emits aura dust. Each frame the live records are sorted farthest
 * first and painted within one shared vertex budget. All of this state belongs to one level:
 * sameWorld() wipes it when the level changes, and logout wipes it too.
 */
package nl.dorranor.toji.infusion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.infusion.InfusionArtPacket;
import nl.dorranor.toji.infusion.InfusionClientConfig;
import nl.dorranor.toji.infusion.InfusionData;
import nl.dorranor.toji.infusion.InfusionFxPacket;
import nl.dorranor.toji.infusion.InfusionStacksPacket;
import nl.dorranor.toji.infusion.InfusionStacksSync;
import nl.dorranor.toji.infusion.InfusionType;
import nl.dorranor.toji.infusion.Infusions;
import nl.dorranor.toji.kit.SpearItem;
import nl.dorranor.toji.kit.SpearProjectile;
import nl.dorranor.toji.visuals.client.ShaderCompatibility;
import nl.dorranor.toji.visuals.client.SukunaEffects;
import nl.dorranor.toji.visuals.client.TechniqueInk;
import nl.dorranor.toji.visuals.client.WorldEffectView;
import nl.dorranor.toji.visuals.geometry.InfusionArtGeometry;
import nl.dorranor.toji.visuals.geometry.InfusionSlashGeometry;
import nl.dorranor.toji.visuals.geometry.SukunaGeometry;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT)
public final class InfusionFx {
    /**
     * Caps passed to add(): a full queue drops its oldest record to make room, so a new effect is
     * never refused for lack of space.
     */
    public static final int MAX_SLASHES = 24;
    public static final int MAX_IMPACTS = 24;
    public static final int MAX_CRACKS = 8;
    /**
     * Enforced in trails(), which evicts the earliest-inserted ribbon of the LinkedHashMap before
     * adding a new one.
     */
    public static final int MAX_TRAILS = 16;
    // Mesh budget shared between all transient FX drawn in one frame.
    public static final int FRAME_BUDGET = 8192;
    /**
     * Length in blocks along the stored points; push() stops counting once the running sum reaches
     * this.
     */
    private static final double TRAIL_LENGTH = 8.0;
    // Players farther than this from the camera get no aura particles.
    private static final double AURA_RANGE = 32.0;
    /**
     * Compared squared against the camera distance in pips(); entities beyond 40 blocks show no
     * pips.
     */
    private static final double PIP_RANGE = 40.0;
    // Spear projectiles farther than this from the camera get no trail.
    private static final double FX_RANGE = 128.0;

    /**
     * For a thrust, dir is the raw from-to vector, whose length is the reach, and axis/half are
     * zero. For a slash, dir is the normalized forward, axis is the cut axis and half is clamped
     * to 0.3..2.5. boss holds the InfusionType ordinal, and born is level time plus partial tick.
     */
    private record Blade(boolean thrust, Vec3 origin, Vec3 dir, Vec3 axis, double half, int boss,
                         boolean soul, long seed, double born) {}

    /**
     * size is clamped to 0.4..1.6 on entry; tick() drops a burst 9 ticks after birth.
     */
    private record Burst(Vec3 at, int boss, boolean soul, double size, long seed, double born) {}

    /**
     * Placed on the block surface found by ground(); it shares its burst's birth time and is
     * removed after 41 ticks.
     */
    private record Crack(Vec3 at, long seed, double born) {}

    /**
     * count is already capped at max; until is an absolute level tick after which tick() removes
     * the entry.
     */
    private record Pips(int entity, int boss, int count, int max, long until) {}

    /**
     * duration and flight are computed once at enqueue time from the type and the origin-target
     * distance.
     */
    private record ArtScene(InfusionArtPacket packet, double born,
                            int duration, int flight) {}

    // Rendering stash used by the deferred FX list.
    private record Draw(double distance, Runnable paint) {}

    // Per-projectile ribbon of recent absolute positions, kept for a few ticks after
    // the spear is gone so it can fade out.
    private static final class Trail {
        /**
         * Entity id of the spear; it is also this trail's key in TRAILS.
         */
        final int id;
        final int boss;
        final long seed;
        final ArrayDeque<Vec3> points = new ArrayDeque<>();
        boolean soul;
        /**
         * Level tick of the last push; trails() drops the ribbon 6 ticks later, and trail() fades
         * it in the meantime.
         */
        long seen;

        Trail(int id, int boss) {
            this.id = id;
            this.boss = boss;
            // Derived only from the entity id, so one spear keeps the same ribbon pattern on every
            // frame.
            this.seed = id * -7046029254386353131L;
        }

        // Keeps at most 12 points, spanning about TRAIL_LENGTH blocks.
        void push(Vec3 p) {
            // A point is added at the head only when it is more than 0.05 blocks (0.0025 squared)
            // from the newest, so a resting spear does not fill the deque with copies.
            if (points.isEmpty() || points.peekFirst().m_82557_(p) > 0.0025) {
                points.addFirst(p);
            }
            // Walks newest to oldest, summing segment lengths, and keeps points up to the first
            // one where the sum reaches TRAIL_LENGTH. Example: with points 1 block apart, the
            // ninth point brings the sum to 8, so keep is 9 and older points are trimmed.
            int keep = 0;
            double length = 0;
            Vec3 previous = null;
            for (Vec3 q : points) {
                if (previous != null) length += previous.m_82554_(q);
                ++keep;
                previous = q;
                if (length >= TRAIL_LENGTH) break;
            }
            while (points.size() > Math.min(keep, 12)) points.removeLast();
        }
    }

    private static final ArrayDeque<Blade> BLADES = new ArrayDeque<>();
    private static final ArrayDeque<Burst> BURSTS = new ArrayDeque<>();
    private static final ArrayDeque<Crack> CRACKS = new ArrayDeque<>();
    /**
     * Insertion order makes the first key the oldest trail, which is the one evicted when
     * MAX_TRAILS is reached.
     */
    private static final Map<Integer, Trail> TRAILS = new LinkedHashMap<>();
    /**
     * Keyed by entity id shifted left four bits with the type ordinal in the low bits, giving one
     * entry per entity and type.
     */
    private static final Map<Long, Pips> PIPS = new HashMap<>();
    private static final ArrayDeque<ArtScene> ARTS = new ArrayDeque<>();

    public static final int MAX_ARTS = 16;

    /**
     * The level all queued state belongs to, compared by identity in sameWorld() and render().
     */
    private static ClientLevel world;
    /**
     * Counts local swings; its parity flips the bank sign of each new slash in roll().
     */
    private static long swings;
    /**
     * Advanced once per unpaused tick; added to each player's id to stagger aura emission between
     * players.
     */
    private static int auraClock;

    private InfusionFx() {}

    public static InfusionClientConfig.Mode mode() {
        return InfusionClientConfig.mode();
    }

    private static boolean on() {
        return mode() != InfusionClientConfig.Mode.OFF;
    }

    /**
     * Returns 1 only in FULL mode with SukunaEffects detail above zero. The geometry receives it,
     * and it also gates ground cracks.
     */
    public static int detail() {
        return mode() == InfusionClientConfig.Mode.FULL && SukunaEffects.detail() > 0 ? 1 : 0;
    }

    /**
     * Live record counts. Each queue is bounded by its MAX constant, while PIPS shrinks only
     * through expiry and zero counts.
     */
    public static int activeSlashes() { return BLADES.size(); }
    public static int activeImpacts() { return BURSTS.size(); }
    public static int activeCracks() { return CRACKS.size(); }
    public static int activeTrails() { return TRAILS.size(); }
    public static int activePips() { return PIPS.size(); }
    public static int activeArts() { return ARTS.size(); }

    // FX state belongs to one level instance; switching levels drops it.
    private static boolean sameWorld() {
        // Every entry point calls this first. On a level change, clear() empties the queues, and
        // then the new level is adopted. It returns false with no level loaded, so callers stop.
        ClientLevel w = Minecraft.m_91087_().f_91073_;
        if (w != world) {
            clear();
            world = w;
        }
        return w != null;
    }

    private static double now() {
        Minecraft mc = Minecraft.m_91087_();
        // Level game time plus partial tick, so births fall between ticks. render() uses the same
        // sum, which keeps ages consistent; it is 0 with no level.
        return mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_() + mc.m_91296_();
    }

    private static boolean finite(Vec3... vectors) {
        for (Vec3 v : vectors) {
            // Rejects null vectors and NaN or infinite components, so bad packet data never
            // reaches the geometry.
            if (v == null || !Double.isFinite(v.f_82479_) || !Double.isFinite(v.f_82480_)
                    || !Double.isFinite(v.f_82481_)) return false;
        }
        return true;
    }

    // Bounded queue: evicts the oldest entries to make room.
    private static <T> void add(ArrayDeque<T> list, T item, int max) {
        while (list.size() >= max) list.removeFirst();
        // Example: with 24 slashes queued and MAX_SLASHES 24, the front one is removed and the new
        // one appended, leaving 24.
        list.addLast(item);
    }

    private static SukunaGeometry.V v(Vec3 p) {
        return new SukunaGeometry.V(p.f_82479_, p.f_82480_, p.f_82481_);
    }

    /**
     * right is the cross product of forward and world up, falling back to (1,0,0) when forward is
     * nearly vertical and the product vanishes. The second vector, right crossed with forward, is
     * an up-like vector perpendicular to both.
     */
    private static Vec3[] basis(Vec3 forward) {
        Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
        right = right.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : right.m_82541_();
        return new Vec3[]{right, right.m_82537_(forward).m_82541_()};
    }

    // Cut axis banked by a seed-driven angle (26..41°), its sign alternating with
    // the swing parity.
    static Vec3 roll(Vec3 forward, long n, long seed) {
        Vec3[] b = basis(forward);
        // (seed >>> 5) & 15 yields 0..15, added to 26 degrees. Example: those bits equal 4 with n
        // = 3, giving an angle of -30 degrees.
        double angle = (n % 2 == 0 ? 1 : -1) * Math.toRadians(26 + ((seed >>> 5) & 15));
        // Blends right and up by cos and sin; both basis vectors are unit and perpendicular, so
        // the axis stays unit length.
        return b[0].m_82490_(Math.cos(angle)).m_82549_(b[1].m_82490_(Math.sin(angle)));
    }

    public static boolean spawnSlash(Vec3 center, Vec3 forward, Vec3 axis, double half,
                                     InfusionType type, boolean soul, long seed) {
        // Adds nothing and returns false with no level, mode OFF, a null type, non-finite vectors
        // or a near-zero forward. Example: half 3.0 is stored as 2.5, while 1.05 is kept as is.
        if (!sameWorld() || !on() || type == null || !finite(center, forward, axis)
                || forward.m_82556_() < 1e-6) return false;
        add(BLADES, new Blade(false, center, forward.m_82541_(), axis,
                Mth.m_14008_(half, 0.3, 2.5), type.ordinal(), soul, seed, now()), MAX_SLASHES);
        return true;
    }

    public static boolean spawnThrust(Vec3 from, Vec3 to, InfusionType type,
                                      boolean soul, long seed) {
        // Accepts only squared lengths from 0.01 to 64, which means thrusts between 0.1 and 8
        // blocks long.
        if (!sameWorld() || !on() || type == null || !finite(from, to)
                || from.m_82557_(to) > 64 || from.m_82557_(to) < 1e-2) return false;
        add(BLADES, new Blade(true, from, to.m_82546_(from), Vec3.f_82478_, 0,
                type.ordinal(), soul, seed, now()), MAX_SLASHES);
        return true;
    }

    public static boolean spawnImpact(Vec3 at, InfusionType type, boolean soul, double size, long seed) {
        if (!sameWorld() || !on() || type == null || !finite(at)) return false;
        double born = now();
        // One birth time serves the burst and its crack, so the two age in step.
        add(BURSTS, new Burst(at, type.ordinal(), soul, Mth.m_14008_(size, 0.4, 1.6), seed, born), MAX_IMPACTS);
        // Monstrosity impacts also crack the ground below, at full detail only.
        if (type == InfusionType.NETHERITE_MONSTROSITY && detail() > 0) {
            Vec3 ground = ground(at);
            if (ground != null) add(CRACKS, new Crack(ground, seed, born), MAX_CRACKS);
        }
        return true;
    }

    // Ground point up to four blocks below, or null when there is none.
    private static @Nullable Vec3 ground(Vec3 at) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return null;
        // Casts straight down 4 blocks against block colliders, ignoring fluids. The local player
        // is needed for the clip context, so with no player there is no crack.
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(
                at, at.m_82520_(0, -4, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mc.f_91074_));
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : null;
    }

    // Local attack visual: a thrust for the inverted spear, a slash otherwise.
    public static void swing(Player p, InfusionType type, boolean soul, @Nullable Vec3 hit) {
        // Eye and look come from the partial tick, so the effect lines up with the rendered frame
        // rather than the last tick.
        float partial = Minecraft.m_91087_().m_91296_();
        Vec3 eye = p.m_20299_(partial);
        Vec3 look = p.m_20252_(partial);
        long seed = p.m_217043_().m_188505_();
        Vec3[] b = basis(look);

        if (p.m_21205_().m_150930_(TojiContent.INVERTED_SPEAR.get())) {
            // The thrust starts 0.30 to the right, 0.32 down and 0.5 ahead of the eye. It ends
            // 0.35 past the hit point, or 4.2 blocks ahead when nothing was hit.
            Vec3 from = eye.m_82549_(b[0].m_82490_(0.30)).m_82549_(b[1].m_82490_(-0.32)).m_82549_(look.m_82490_(0.5));
            Vec3 to = hit != null ? hit.m_82549_(look.m_82490_(0.35)) : eye.m_82549_(look.m_82490_(4.2));
            spawnThrust(from, to, type, soul, seed);
        } else {
            // The slash is centred 1.65 blocks ahead and slightly below the line of sight.
            Vec3 origin = eye.m_82549_(look.m_82490_(1.65)).m_82549_(b[1].m_82490_(-0.1));
            spawnSlash(origin, look, roll(look, swings, seed), 1.05, type, soul, seed);
        }
        // Counted even when the spawn was rejected, so the bank alternates per attack.
        swings += 1;
        // XOR with a constant gives the burst a seed different from the blade's, so their random
        // patterns differ.
        if (hit != null) spawnImpact(hit, type, soul, 0.8, seed ^ 0x5DEECE66DL);
    }

    public static void receive(InfusionFxPacket p) {
        if (!sameWorld()) return;
        Minecraft mc = Minecraft.m_91087_();
        InfusionType type = InfusionType.byIndex(p.type());
        // Unknown types, bad positions and effects over 128 blocks away are dropped.
        if (type == null || mc.f_91074_ == null || !finite(p.at())
                || p.at().m_82557_(mc.f_91074_.m_20182_()) > 16384) {
            return;
        }

        // Impact packets only add a burst, with no blade.
        if (p.kind() == InfusionFxPacket.Kind.IMPACT) {
            spawnImpact(p.at(), type, p.soul(), 0.8, p.seed());
            return;
        }

        // May be null when the attacker is not loaded on this client.
        Entity attacker = world.m_6815_(p.attacker());
        // The local player's own attack was already drawn by swing().
        if (attacker == mc.f_91074_) return;

        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        // The attacker's eye is used only within 10 blocks (100 squared) of the hit; otherwise the
        // camera is used. forward then points from that eye to the hit, falling back to the camera
        // direction and finally to +Z.
        Vec3 eye = attacker != null && attacker.m_20238_(p.at()) < 100 ? attacker.m_146892_() : camera;
        Vec3 forward = p.at().m_82546_(eye);
        if (forward.m_82556_() < 1e-4) forward = p.at().m_82546_(camera);
        forward = forward.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : forward.m_82541_();

        if (p.kind() == InfusionFxPacket.Kind.SLASH) {
            Vec3 view = p.at().m_82546_(camera);
            // The cut plane blends 40% of the attack direction with 60% of the view direction, so
            // remote slashes face the viewer.
            Vec3 plane = view.m_82556_() < 1e-4 ? forward : forward.m_82490_(0.4).m_82549_(view.m_82541_().m_82490_(0.6));
            plane = plane.m_82556_() < 1e-4 ? forward : plane.m_82541_();
            // Centred 0.35 back toward the eye; the bank parity comes from the seed's low bit,
            // because remote swings are not counted.
            spawnSlash(p.at().m_82546_(forward.m_82490_(0.35)), plane,
                    roll(plane, p.seed() & 1, p.seed()), 1.05, type, p.soul(), p.seed());
        } else {
            Vec3[] b = basis(forward);
            // Starts near the attacker's hand when its eye was used, otherwise 3 blocks back along
            // forward; it ends 0.4 past the hit.
            Vec3 from = attacker != null && eye != camera
                    ? eye.m_82549_(b[0].m_82490_(0.3)).m_82549_(b[1].m_82490_(-0.35)).m_82549_(forward.m_82490_(0.45))
                    : p.at().m_82546_(forward.m_82490_(3.0));
            spawnThrust(from, p.at().m_82549_(forward.m_82490_(0.4)), type, p.soul(), p.seed());
        }
        // Slash and thrust packets also add an impact burst at the hit point.
        spawnImpact(p.at(), type, p.soul(), 0.8, p.seed() ^ 0x5DEECE66DL);
    }

    // Validate, then enqueue under the same clock as every other effect.
    public static void art(InfusionArtPacket p) {
        if (!sameWorld() || !on()) return;
        Minecraft mc = Minecraft.m_91087_();
        InfusionType type = InfusionType.byIndex(p.type());
        // The origin must lie within 128 blocks of the player, the target within 40 blocks of the
        // origin, and every point must be finite.
        if (type == null || mc.f_91074_ == null || !finite(p.origin(), p.target())
                || p.points().stream().anyMatch(q -> !finite(q))
                || p.origin().m_82557_(mc.f_91074_.m_20182_()) > 16384
                || p.origin().m_82557_(p.target()) > 40 * 40) return;

        // Flight depends on the origin-target distance and in turn sets the scene duration.
        int flight = InfusionArtGeometry.spearFlight(p.origin().m_82554_(p.target()));
        add(ARTS, new ArtScene(p, now(), InfusionArtGeometry.duration(type.ordinal(), flight), flight), MAX_ARTS);
    }

    public static void stacks(InfusionStacksPacket p) {
        if (!sameWorld()) return;
        InfusionType type = InfusionType.byIndex(p.type());
        // Only types that track stacks show pips.
        if (type == null || !InfusionStacksSync.stacks(type)) return;
        // Example: entity 5 with type ordinal 3 gives the key (5 << 4) | 3 = 83.
        long key = ((long) p.entity() << 4) | type.ordinal();
        // A count of zero or less is how a removal arrives.
        if (p.count() <= 0) {
            PIPS.remove(key);
            return;
        }
        int max = InfusionStacksSync.max(type);
        // Example: ticks 0 expires after 1 tick, and ticks 5000 is cut to 1200; a count above max
        // is shown as max.
        PIPS.put(key, new Pips(p.entity(), type.ordinal(), Math.min(max, p.count()), max,
                world.m_46467_() + Mth.m_14045_(p.ticks(), 1, 1200)));
    }

    public static void clear() {
        BLADES.clear();
        BURSTS.clear();
        CRACKS.clear();
        TRAILS.clear();
        PIPS.clear();
        ARTS.clear();
        // Nulling world makes the next sameWorld() call adopt the current level afresh.
        world = null;
    }

    // ------------------------------------------------------------------
    // Input + tick
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attack(InputEvent.InteractionKeyMappingTriggered e) {
        // Lowest priority makes this run after other handlers, reacting only to clicks that
        // reached it.
        if (!e.isAttack()) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Spectators and the OFF mode draw nothing; the click itself is never cancelled.
        if (p == null || p.m_5833_() || !on()) return;
        InfusionType type = InfusionData.held(p);
        // Needs an infused held item, and the player value read with 0.5F must be at least 0.9;
        // otherwise nothing is drawn.
        if (type == null || p.m_36403_(0.5F) < 0.9F) return;
        HitResult hit = mc.f_91077_;
        // Clicks on a block get no swing effect.
        if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) return;
        // The soul flag is set only for IGNIS while Soul Phase is active. A hit position is passed
        // only for entity hits, so air swings get no burst.
        swing(p, type, type == InfusionType.IGNIS && p.m_21023_(Infusions.SOUL_PHASE.get()),
                hit instanceof EntityHitResult entity ? entity.m_82450_() : null);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Runs once per tick at END; ages here are measured in whole level ticks.
        if (e.phase != TickEvent.Phase.END || !sameWorld()) return;
        Minecraft mc = Minecraft.m_91087_();
        long now = world.m_46467_();
        // +1 keeps a slash alive through the frame its age reaches the full life().
        BLADES.removeIf(b -> now - b.born() > InfusionSlashGeometry.life(b.boss()) + 1);
        BURSTS.removeIf(b -> now - b.born() > 9);
        CRACKS.removeIf(c -> now - c.born() > 41);
        ARTS.removeIf(a -> now - a.born() > a.duration() + 1);
        // A pip entry survives only before its expiry tick and while its entity is a living entity
        // that m_6084_ reports true for.
        PIPS.values().removeIf(p -> {
            if (now < p.until()) {
                Entity found = world.m_6815_(p.entity());
                if (found instanceof LivingEntity living && living.m_6084_()) return false;
            }
            return true;
        });
        // With effects off, drop the ribbons and skip trails and aura.
        if (!on()) {
            TRAILS.clear();
            return;
        }
        // The tick-based trail and aura work runs only while effects are on.
        trails(mc, now);
        aura(mc);
    }

    // Scans live spear projectiles each tick; ribbons of vanished spears expire
    // after six ticks.
    private static void trails(Minecraft mc, long now) {
        // Scans every entity each tick, keeping only live spear projectiles within FX_RANGE that
        // carry an infusion.
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        for (Entity entity : world.m_104735_()) {
            if (!(entity instanceof SpearProjectile) || !entity.m_6084_()
                    || entity.m_20238_(camera) > FX_RANGE * FX_RANGE) continue;
            InfusionType type = InfusionData.get(((SpearProjectile) entity).stack());
            if (type == null) continue;
            Trail trail = TRAILS.get(entity.m_19879_());
            if (trail == null) {
                // Full map: the first key, which is the earliest inserted, is dropped.
                if (TRAILS.size() >= MAX_TRAILS) TRAILS.remove(TRAILS.keySet().iterator().next());
                trail = new Trail(entity.m_19879_(), type.ordinal());
                TRAILS.put(entity.m_19879_(), trail);
            }
            trail.seen = now;
            // Recomputed on every tick, so the soul look can change mid-flight.
            trail.soul = type == InfusionType.IGNIS && thrownBySoulPhase(mc, (SpearProjectile) entity);
            trail.push(entity.m_20182_());
        }
        TRAILS.values().removeIf(t -> now - t.seen > 6);
    }

    // True when the local player has Soul Phase and holds the stack this spear was
    // thrown from.
    private static boolean thrownBySoulPhase(Minecraft mc, SpearProjectile spear) {
        LocalPlayer p = mc.f_91074_;
        if (p == null || !p.m_21023_(Infusions.SOUL_PHASE.get())) return false;
        // Searches the player's inventory stacks for a SpearFlight tag equal to this spear's UUID.
        for (ItemStack s : p.m_150109_().f_35974_) {
            if (s.m_41782_() && s.m_41783_().m_128403_("SpearFlight")
                    && s.m_41783_().m_128342_("SpearFlight").equals(spear.m_20148_())) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Ambient aura
    // ------------------------------------------------------------------

    // Dust particles around held infused weapons; the cadence follows resonance and
    // mode. Skipped while paused.
    private static void aura(Minecraft mc) {
        // Dust goes out at most once per tick per player and needs a local player.
        if (mc.m_91104_() || mc.f_91074_ == null) return;
        auraClock++;
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        RandomSource random = world.f_46441_;
        for (AbstractClientPlayer player : world.m_6907_()) {
            double resonance = InfusionHud.resonance(player.m_19879_());
            // FULL mode: every tick at resonance 1 or more, every 2 ticks from 0.5, otherwise
            // every 3. Other modes: every 3 or every 6.
            int interval = mode() == InfusionClientConfig.Mode.FULL
                    ? resonance >= 1.0 ? 1 : resonance >= 0.5 ? 2 : 3
                    : resonance >= 1.0 ? 3 : 6;
            // Example: interval 3, auraClock 10 and id 2 give 12 % 3 = 0, so this player emits
            // this tick.
            if ((auraClock + player.m_19879_()) % interval != 0 || player.m_20145_()
                    || player.m_5833_()) continue;
            InfusionType type = InfusionData.held(player);
            // Skipped while the held spear is flying or the player is beyond 32 blocks.
            if (type == null || SpearItem.flying(player.m_21205_())
                    || player.m_20238_(camera) > AURA_RANGE * AURA_RANGE) continue;
            // The local first-person view uses a view-space estimate, because the body position
            // would put dust off-screen.
            boolean self = player == mc.m_91288_() && firstPerson;
            boolean soul = type == InfusionType.IGNIS
                    && player.m_21023_(Infusions.SOUL_PHASE.get());
            InfusionSlashGeometry.Palette palette = InfusionSlashGeometry.palette(type.ordinal(), soul);
            // Every third emission per player takes glow2; the colour is an 0xRRGGBB int split
            // into channels below.
            int colour = (auraClock / interval + player.m_19879_()) % 3 == 0
                    ? palette.glow2() : soul ? palette.glow() : type.particleColor;
            Vec3 position = self ? firstPersonWeapon(player, random.m_188500_())
                    : weapon(player, random.m_188500_());

            // Particle size grows with resonance.
            float size = (float) ((self ? 0.42 : 0.75) + (self ? 0.2 : 0.45) * resonance);
            DustParticleOptions dust = new DustParticleOptions(new Vector3f(
                    (colour >> 16 & 255) / 255f, (colour >> 8 & 255) / 255f, (colour & 255) / 255f), size);
            // Small random jitter and a slow upward drift.
            double jitter = self ? 0.05 : 0.14;
            world.m_7106_(dust,
                    position.f_82479_ + (random.m_188500_() - 0.5) * jitter,
                    position.f_82480_ + (random.m_188500_() - 0.5) * jitter,
                    position.f_82481_ + (random.m_188500_() - 0.5) * jitter,
                    0, 0.012, 0);
        }
    }

    private static Vec3 weapon(Player p, double t) {
        // Uses the f_20883_ yaw to build flat forward and right vectors; right is flipped for
        // left-handed players.
        double yaw = Math.toRadians(p.f_20883_);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
        if (p.m_5737_() == HumanoidArm.LEFT) right = right.m_82490_(-1.0);
        // The point sits 0.5 up when m_6047_ is true, otherwise 0.64.
        double hand = p.m_6047_() ? 0.5 : 0.64;
        // t in [0,1) spreads the point along the held weapon: right from 0.34 to -0.46, forward
        // from 0.24 to 0.54, slightly lower as t grows.
        return p.m_20182_().m_82549_(right.m_82490_(0.34 - t * 0.8))
                .m_82549_(forward.m_82490_(0.24 + t * 0.3))
                .m_82520_(0.0, hand - t * 0.04, 0.0);
    }

    // Approximate held-weapon position in the first-person view.
    private static Vec3 firstPersonWeapon(Player p, double t) {
        float partial = Minecraft.m_91087_().m_91296_();
        Vec3 look = p.m_20252_(partial);
        Vec3[] b = basis(look);
        // t moves the point 0.8 to 1.0 along the look, 0.5 to 0.62 to the right and -0.44 to 0.30
        // up.
        return p.m_20299_(partial).m_82549_(look.m_82490_(0.80 + t * 0.20))
                .m_82549_(b[0].m_82490_(0.50 + t * 0.12))
                .m_82549_(b[1].m_82490_(-0.44 + t * 0.74));
    }

    // ------------------------------------------------------------------
    // World FX / held pips
    // ------------------------------------------------------------------

    // Drawn after particles, or after the level when shaders are active; never in
    // the shadow pass.
    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // Only one stage draws, so the effects are never painted twice in a frame.
        RenderLevelStageEvent.Stage stage = ShaderCompatibility.shadersActive()
                ? RenderLevelStageEvent.Stage.AFTER_LEVEL
                : RenderLevelStageEvent.Stage.AFTER_PARTICLES;
        if (e.getStage() != stage || ShaderCompatibility.shadowPass()) return;
        Minecraft mc = Minecraft.m_91087_();
        // State still belongs to a previous level until the next tick purges it.
        if (mc.f_91073_ == null || mc.f_91073_ != world) return;
        // FX need the mode on, but pips depend only on their own config switch.
        boolean fx = on() && (!BLADES.isEmpty() || !BURSTS.isEmpty()
                || !CRACKS.isEmpty() || !TRAILS.isEmpty() || !ARTS.isEmpty());
        boolean pips = InfusionClientConfig.pips() && !PIPS.isEmpty();
        if (!fx && !pips) return;

        Vec3 camera = e.getCamera().m_90583_();
        float partial = e.getPartialTick();
        // Same sum as now(), so ages are fractional and consistent with recorded births.
        double now = mc.f_91073_.m_46467_() + partial;
        int detail = detail();
        PoseStack poses = WorldEffectView.create(e.getCamera());
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer out = buffers.m_6299_(InfusionInk.FX);
        // Held in a one-element array, so the sink and the loop below read the same cell.
        int[] budget = {FRAME_BUDGET};
        SukunaGeometry.Sink sink = TechniqueInk.sink(poses, out, budget);

        if (fx) {
            ArrayList<Draw> draws = new ArrayList<>();

            for (Crack c : CRACKS) {
                double age = now - c.born();
                if (age < 0) continue;
                // Adding 1e6 sorts cracks as farthest, so they paint first, beneath everything
                // else. Negative ages, born after this frame's time, are skipped.
                draws.add(new Draw(c.at().m_82557_(camera) + 1e6, () -> paint(poses, c.at(), camera,
                        () -> InfusionSlashGeometry.crack(sink, age, c.seed(), detail))));
            }
            for (Trail t : TRAILS.values()) {
                trail(draws, poses, sink, t, camera, partial, now, detail);
            }
            for (Blade b : BLADES) {
                double age = now - b.born();
                // Skips blades past their life; tick() removes them later.
                if (age < 0 || age > InfusionSlashGeometry.life(b.boss())) continue;
                // A thrust sorts by its midpoint, a slash by its centre.
                Vec3 mid = b.thrust() ? b.origin().m_82549_(b.dir().m_82490_(0.5)) : b.origin();
                draws.add(new Draw(mid.m_82557_(camera), () -> paint(poses, b.origin(), camera, () -> {
                    if (b.thrust()) {
                        // Geometry is built around zero, because paint() has already translated to
                        // the origin; the camera is passed relative to it.
                        InfusionSlashGeometry.thrust(sink, SukunaGeometry.V.ZERO, v(b.dir()),
                                v(camera.m_82546_(b.origin())), age, b.boss(), b.soul(), 1.0, detail, b.seed());
                    } else {
                        InfusionSlashGeometry.slash(sink, SukunaGeometry.V.ZERO, v(b.dir()), v(b.axis()),
                                b.half(), age, b.boss(), b.soul(), 1.0, detail, b.seed(), v(camera.m_82546_(b.origin())));
                    }
                })));
            }
            for (Burst b : BURSTS) {
                double age = now - b.born();
                if (age < 0 || age > 8.0) continue;
                draws.add(new Draw(b.at().m_82557_(camera), () -> paint(poses, b.at(), camera,
                        () -> InfusionSlashGeometry.impact(sink, v(camera.m_82546_(b.at())),
                        age, b.boss(), b.soul(), b.size(), b.seed(), detail))));
            }
            for (ArtScene a : ARTS) {
                art(draws, poses, sink, a, camera, partial, now, detail);
            }

            // Farthest first; stop once the frame budget runs out.
            draws.sort(Comparator.comparingDouble(Draw::distance).reversed());
            for (Draw d : draws) {
                // Fewer than 4 units left ends drawing, and the nearer draws are the ones skipped.
                if (budget[0] < 4) break;
                d.paint().run();
            }
        }

        // Pips use whatever budget the FX left.
        if (pips && budget[0] >= 4) pips(mc, poses, sink, e, camera, partial, now);

        // Flushes the batch for the FX render type so it draws in this stage.
        buffers.m_109912_(InfusionInk.FX);
    }

    private static List<SukunaGeometry.V> relative(List<Vec3> points, Vec3 origin) {
        ArrayList<SukunaGeometry.V> out = new ArrayList<>();
        // Converts absolute points into offsets from the painted origin.
        for (Vec3 q : points) out.add(v(q.m_82546_(origin)));
        return out;
    }

    private static void art(List<Draw> draws, PoseStack poses, SukunaGeometry.Sink sink,
                            ArtScene scene, Vec3 camera, float partial, double now, int detail) {
        InfusionArtPacket p = scene.packet();
        double age = now - scene.born();
        if (age < 0 || age > scene.duration()) return;
        // The packet type minus 1 picks the scene: cases 0 to 6 match types 1 to 7, and any other
        // value draws the storm spear.
        int boss = p.type() - 1;
        long seed = p.seed();
        switch (boss) {
            case 0 -> draws.add(new Draw(p.origin().m_82557_(camera), () -> paint(poses, p.origin(), camera,
                    () -> InfusionArtGeometry.well(sink, v(camera.m_82546_(p.origin())), age, seed, detail))));
            case 1 -> draws.add(new Draw(p.target().m_82557_(camera), () -> paint(poses, p.target(), camera,
                    () -> InfusionArtGeometry.bombs(sink, v(camera.m_82546_(p.target())),
                            v(p.origin().m_82546_(p.target())),
                            relative(p.points(), p.target()), age, seed, detail))));
            case 2 -> draws.add(new Draw(p.target().m_82557_(camera), () -> paint(poses, p.origin(), camera,
                    () -> InfusionArtGeometry.sigils(sink, v(camera.m_82546_(p.origin())),
                            relative(p.points(), p.origin()), age, p.soul(), seed, detail))));
            case 3 -> {
                // The laser follows a live caster's aim when present and is clipped at
                // the first block within 16 blocks.
                Entity caster = world.m_6815_(p.caster());
                Vec3 start = p.origin();
                Vec3 dir = p.target().m_82546_(p.origin());
                if (caster instanceof Player player && caster.m_6084_()) {
                    // A caster no longer holding THE_HARBINGER gets no laser this frame.
                    if (InfusionData.held(player) != InfusionType.THE_HARBINGER) return;
                    Vec3 eye = player.m_20299_(partial);
                    dir = player.m_20252_(partial);
                    Vec3[] b = basis(dir);
                    boolean own = player == Minecraft.m_91087_().m_91288_()
                            && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
                    // The local first-person beam starts near the hand on screen; otherwise it
                    // starts 0.4 ahead of the eye and 0.25 lower.
                    start = own
                            ? eye.m_82549_(dir.m_82490_(1.0)).m_82549_(b[0].m_82490_(0.32)).m_82549_(b[1].m_82490_(-0.30))
                            : eye.m_82549_(dir.m_82490_(0.4)).m_82520_(0.0, -0.25, 0.0);
                }
                if (dir.m_82556_() < 1.0E-6) return;
                dir = dir.m_82541_();
                Vec3 reach = start.m_82549_(dir.m_82490_(InfusionArtGeometry.LASER_RANGE));
                BlockHitResult block = world.m_45547_(new ClipContext(start, reach,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                        Minecraft.m_91087_().f_91074_));
                // The beam runs full LASER_RANGE on a miss; otherwise it stops at the block hit.
                double length = block.m_6662_() == HitResult.Type.MISS ? InfusionArtGeometry.LASER_RANGE
                        : block.m_82450_().m_82554_(start);
                // Copies for the lambda, which cannot capture the reassigned start and dir.
                Vec3 from = start, aim = dir;
                draws.add(new Draw(from.m_82549_(aim.m_82490_(length / 2.0)).m_82557_(camera), () -> paint(
                        poses, from, camera, () -> InfusionArtGeometry.laser(sink,
                                v(camera.m_82546_(from)), v(aim), length, age, seed, detail))));
            }
            case 4 -> draws.add(new Draw(p.origin().m_82557_(camera), () -> paint(poses, p.origin(), camera,
                    () -> InfusionArtGeometry.portals(sink, v(camera.m_82546_(p.origin())),
                            relative(p.points(), p.origin()), age, seed, detail))));
            // Sorted by the midpoint between origin and target.
            case 5 -> draws.add(new Draw(p.origin().m_82549_(p.target()).m_82490_(0.5).m_82557_(camera),
                    () -> paint(poses, p.origin(), camera,
                            () -> InfusionArtGeometry.quake(sink, v(camera.m_82546_(p.origin())),
                                    v(p.target().m_82546_(p.origin())), age, seed, detail))));
            case 6 -> draws.add(new Draw(p.origin().m_82557_(camera), () -> paint(poses, p.origin(), camera,
                    () -> InfusionArtGeometry.halberds(sink, v(camera.m_82546_(p.origin())),
                            relative(p.points(), p.origin()), age, seed, detail))));
            default -> draws.add(new Draw(p.target().m_82557_(camera), () -> paint(
                    poses, p.target(), camera,
                    () -> InfusionArtGeometry.stormSpear(sink, v(camera.m_82546_(p.target())),
                            v(p.origin().m_82546_(p.target())), relative(p.points(), p.target()), age,
                            scene.flight(), seed, detail))));
        }
    }

    private static void paint(PoseStack poses, Vec3 origin, Vec3 camera, Runnable geometry) {
        // Push and pop must stay paired; the translation by origin minus camera makes every
        // geometry call camera-relative.
        poses.m_85836_();
        Vec3 offset = origin.m_82546_(camera);
        poses.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        geometry.run();
        poses.m_85849_();
    }

    private static void trail(List<Draw> draws, PoseStack poses, SukunaGeometry.Sink sink, Trail t,
                              Vec3 camera, float partial, double now, int detail) {
        if (t.points.isEmpty()) return;
        Entity entity = world.m_6815_(t.id);
        // A trail counts as alive only while its spear exists and was seen within 1.5 ticks.
        boolean alive = entity instanceof SpearProjectile && entity.m_6084_()
                && now - t.seen <= 1.5;
        // A live spear's head is interpolated; otherwise the ribbon holds at its last
        // recorded point and fades out.
        Vec3 head = alive ? entity.m_20318_(partial) : t.points.peekFirst();
        ArrayList<SukunaGeometry.V> points = new ArrayList<>();
        points.add(SukunaGeometry.V.ZERO);
        boolean first = true;
        for (Vec3 q : t.points) {
            // When alive, the stored newest point is skipped, because the interpolated head at
            // ZERO replaces it.
            if (first && alive) { first = false; continue; }
            first = false;
            points.add(v(q.m_82546_(head)));
        }
        // A ribbon needs at least two points.
        if (points.size() < 2) return;
        // Example: a spear last seen 4 ticks ago gives 1 - 3/6 = 0.5. Within 1 tick it is 1, and
        // from 7 ticks on it is 0.
        double fade = alive ? 1 : Mth.m_14008_(1 - (now - t.seen - 1) / 6.0, 0, 1);
        draws.add(new Draw(head.m_82557_(camera), () -> paint(poses, head, camera, () ->
                InfusionSlashGeometry.trail(sink, points, v(camera.m_82546_(head)),
                        fade, t.boss, t.soul, detail, now, t.seed))));
    }

    // Stack pips above entities, one row per boss type, facing the camera.
    private static void pips(Minecraft mc, PoseStack poses, SukunaGeometry.Sink sink,
                             RenderLevelStageEvent e, Vec3 camera, float partial, double now) {
        Vector3f left = e.getCamera().m_252775_();
        Vector3f up = e.getCamera().m_253028_();
        // Right is the camera's left vector negated, so the pips face the camera.
        SukunaGeometry.V right = new SukunaGeometry.V(-left.x(), -left.y(), -left.z());
        SukunaGeometry.V upward = new SukunaGeometry.V(up.x(), up.y(), up.z());
        HashMap<Integer, Integer> rows = new HashMap<>();
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        ArrayList<Pips> list = new ArrayList<>(PIPS.values());
        // Sorting by type keeps each entity's rows in a stable order between frames.
        list.sort(Comparator.comparingInt(Pips::boss));
        for (Pips p : list) {
            Entity entity = world.m_6815_(p.entity());
            if (!(entity instanceof LivingEntity) || entity.m_20145_()
                    || (entity == mc.m_91288_() && firstPerson)) continue;
            Vec3 pos = entity.m_20318_(partial);
            if (pos.m_82557_(camera) > PIP_RANGE * PIP_RANGE) continue;
            // Counts rows already drawn for this entity. Example: its second pip type gets row 1,
            // drawn 0.2 higher.
            int row = rows.merge(p.entity(), 1, Integer::sum) - 1;
            // Pips sit 0.38 above the entity height, or 0.78 when m_6052_ is true.
            double y = entity.m_20206_() + (entity.m_6052_() ? 0.78 : 0.38) + row * 0.2;
            paint(poses, pos.m_82520_(0.0, y, 0.0), camera,
                    () -> InfusionSlashGeometry.pips(sink, right, upward, p.count(), p.max(),
                            p.boss(), now));
        }
    }

    // Drop all effect state with the connection.
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        clear();
    }
}
