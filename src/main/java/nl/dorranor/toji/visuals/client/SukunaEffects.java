package nl.dorranor.toji.visuals.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.network.CursedVisualPacket;
import nl.dorranor.toji.network.TechniqueFxPacket;
import nl.dorranor.toji.visuals.geometry.DomainBarrierGeometry;
import nl.dorranor.toji.visuals.geometry.FugaExplosionGeometry;
import nl.dorranor.toji.visuals.geometry.SukunaGeometry;

/**
 * Renders Sukuna/Yuji's techniques from {@link TechniqueFxPacket}s. Scenes are keyed by kind and
 * seed and expire by packet duration (charges instead when their renewals stop arriving). Packets
 * are validated against kind-aware limits before entering the scene map, and the map is bounded.
 * Rendering culls distant scenes, fits the nearest ones into a vertex budget and draws them
 * back-to-front in several passes, one per render type.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT)
public final class SukunaEffects {

    public static SukunaGeometry.V v(Vec3 p) { return new SukunaGeometry.V(p.f_82479_, p.f_82480_, p.f_82481_); }

    /**
     * At most MAX scenes are held. A packet with the same kind and seed replaces its scene instead
     * of adding one.
     */
    private record Key(TechniqueFxPacket.Kind kind, long seed) {
        private static final int MAX = 64;
    }
    /**
     * born is the world time at which the scene's age was zero. seen is the time of the latest
     * packet and is used only for charge expiry.
     */
    private record Scene(TechniqueFxPacket packet, double born, long seen) {}
    /**
     * Insertion order makes the first key the oldest inserted. Replacing an existing key keeps its
     * position, so renewals do not protect a scene from eviction.
     */
    private static final Map<Key, Scene> SCENES = new LinkedHashMap<>();
    /**
     * Level the scenes belong to; any change of level empties the map.
     */
    private static ClientLevel world;

    /** Upper bound, in ticks, for a packet's duration and age. */
    private static final int MAX_DURATION = 900;

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }

    /** Charge kinds, which follow their caster and stay alive while renewals keep arriving. */
    private static boolean charge(TechniqueFxPacket.Kind k) {
        return k == TechniqueFxPacket.Kind.FUGA_CHARGE || k == TechniqueFxPacket.Kind.SLASH_CHARGE;
    }
    /** Domain kinds, which share the barrier shell and inside-sky path. */
    private static boolean domain(TechniqueFxPacket.Kind k) {
        return k == TechniqueFxPacket.Kind.MALEVOLENT_VOID || k == TechniqueFxPacket.Kind.UNLIMITED_VOID;
    }

    /** Rough vertex cost of a scene, used to fit scenes into the 32768 budget; scenes that would
     *  exceed it are dropped whole. */
    private static int estimate(TechniqueFxPacket p) {
        return switch (p.kind()) {
            case MALEVOLENT_VOID, UNLIMITED_VOID -> 12_000;
            case MALEVOLENT_SHRINE -> 10_000;
            case SUKUNA_SHRINE -> 12_000;
            case FUGA_BLAST -> 16_000;
            case IMPACTS, CLEAVE_IMPACTS -> Math.max(1, p.points().size()) * 500;
            case WEB -> 2_600;
            case CUT -> 500;
            default -> 1_200;
        };
    }

    // Whether the camera is inside the scene's domain barrier at the given age.
    private static boolean inside(Scene s, Vec3 camera, double age) {
        return DomainBarrierGeometry.inside(v(camera.m_82546_(s.packet.center())), s.packet.radius(), age);
    }

    /** 0 when particles are set to minimal, otherwise 1. */
    public static int detail() {
        return Minecraft.m_91087_().f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL ? 0 : 1;
    }

    // Largest radius accepted per kind; the shrines may be bigger than other techniques.
    private static double radiusCap(TechniqueFxPacket.Kind kind) {
        return kind == TechniqueFxPacket.Kind.SUKUNA_SHRINE ? 128
                : kind == TechniqueFxPacket.Kind.MALEVOLENT_SHRINE ? 64 : 32;
    }

    // --- packet intake (client thread) ---

    public static void receive(TechniqueFxPacket p) {
        var mc = Minecraft.m_91087_();
        var w = mc.f_91073_;
        if (w == null) return;
        if (w != world) { clear(); world = w; }
        // Reject non-finite or out-of-range payloads before they reach the scene map.
        if (!finite(p.center()) || !finite(p.axis())
                || p.axis().m_82556_() > 80 * 80
                || !Float.isFinite(p.radius()) || p.radius() < 0 || p.radius() > radiusCap(p.kind())
                || p.duration() < 1 || p.duration() > MAX_DURATION || p.age() < 0 || p.age() > MAX_DURATION
                || p.points().size() > 16 || p.points().stream().anyMatch(q -> !finite(q))) return;

        long now = w.m_46467_();
        // STOP and DOMAIN_STOP go through the same checks first. They also need a duration from 1
        // to 900 and a radius within the cap, or they are ignored.
        if (p.kind() == TechniqueFxPacket.Kind.STOP) {
            // Only charges with the same seed end; other kinds sharing that seed keep running.
            SCENES.keySet().removeIf(k -> charge(k.kind) && k.seed == p.seed());
            return;
        }
        if (p.kind() == TechniqueFxPacket.Kind.DOMAIN_STOP) {
            // Ends the domain and boss shrine scenes of the same seed.
            SCENES.keySet().removeIf(k -> (domain(k.kind)
                    || k.kind == TechniqueFxPacket.Kind.SUKUNA_SHRINE) && k.seed == p.seed());
            return;
        }
        var key = new Key(p.kind(), p.seed());
        var prior = SCENES.get(key);
        // Bounded BEFORE insertion: insertion-order eviction at capacity (LinkedHashMap) — a packet
        // flood can evict live scenes but cannot grow the map.
        if (SCENES.size() >= Key.MAX && !SCENES.containsKey(key))
            SCENES.remove(SCENES.keySet().iterator().next());
        // Preserve the scene's clock across renewals; only the last-seen time advances.
        SCENES.put(key, new Scene(p, prior == null ? now - p.age() : prior.born, now));
    }

    /** Converts a legacy visual packet into a WEB or CUT scene running from its start to its end. */
    public static void legacy(CursedVisualPacket p) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !finite(p.start()) || !finite(p.end()) || !Double.isFinite(p.radius())
                || p.radius() < 0 || p.radius() > 16 || p.start().m_82557_(p.end()) > 80 * 80) return;
        // Two legacy packets in one tick with equal start x and end z get the same seed, so the
        // later one of the same kind replaces the earlier.
        long seed = mc.f_91073_.m_46467_() ^ Double.doubleToLongBits(p.start().f_82479_)
                ^ Double.doubleToLongBits(p.end().f_82481_);
        // Red when the red byte exceeds 1.5 times the green byte. For example, 0xCC3333 gives 204
        // > 76.5.
        boolean red = ((p.color() >> 16) & 0xFF) > ((p.color() >> 8) & 0xFF) * 1.5;
        // Webs last 20 ticks and cuts 7. The axis is the start-to-end vector, so a fully grown cut
        // reaches end.
        receive(new TechniqueFxPacket(p.web() ? TechniqueFxPacket.Kind.WEB : TechniqueFxPacket.Kind.CUT,
                p.start(), p.end().m_82546_(p.start()), (float) p.radius(), p.web() ? 20 : 7, 0, seed, -1, red, List.of()));
    }

    // --- teardown ---

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        var w = Minecraft.m_91087_().f_91073_;
        // A change of world, or leaving one, clears the scenes here too, even when no packet or
        // frame arrives.
        if (w != world) { clear(); world = w; }
        if (w == null) return;
        // Example: a charge last seen at tick 100 survives through tick 112 and is removed at 113.
        // A scene born at 995 with duration 20 is removed at 1015.
        long now = w.m_46467_();
        // Charges expire once no renewal arrived for 12 ticks; other scenes expire by duration.
        SCENES.values().removeIf(s -> charge(s.packet.kind()) ? now - s.seen > 12 : now - s.born >= s.packet.duration());
    }

    // --- rendering ---

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        var shaders = ShaderCompatibility.shadersActive();
        // With a shader pack the effects draw after the whole level, otherwise after particles;
        // nothing is drawn during the pack's shadow pass.
        if (shaders && e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (!shaders && e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (ShaderCompatibility.shadowPass()) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || SCENES.isEmpty()) return;
        // On a level mismatch the frame is skipped after clearing, since the stored clocks belong
        // to the old level.
        if (mc.f_91073_ != world) { clear(); world = mc.f_91073_; return; }

        Vec3 camera = e.getCamera().m_90583_();
        // The partial tick makes ages fractional, so animation moves smoothly between ticks.
        double now = mc.f_91073_.m_46467_() + e.getPartialTick();

        // Distant scenes are culled before budgeting. Survivors split a 32k vertex budget
        // nearest-first, with a scene cap guarding CPU work.
        var list = new ArrayList<Scene>(SCENES.values());
        // A scene stays visible up to 112 blocks beyond its reach, and domains reach as far as
        // their outer barrier. Example: a non-domain of radius 32 is kept out to 144 blocks.
        list.removeIf(s -> s.packet.center().m_82557_(camera)
        > Math.pow(112 + (domain(s.packet.kind()) ? DomainBarrierGeometry.outerRadius(s.packet.radius()) : s.packet.radius()), 2));
        list.sort(Comparator.comparingDouble(s -> s.packet.center().m_82557_(camera)));
        ArrayList<Scene> renderList = new ArrayList<>();
        int best = 0;
        // Greedy and nearest-first: a scene that does not fit is skipped, but a farther, cheaper
        // one may still fit. Example: two domains take 24000, a FUGA_BLAST at 16000 is skipped,
        // and a CUT at 500 is kept.
        for (var scene : list) { int cost = estimate(scene.packet); if (best + cost <= 32768 && renderList.size() < 24) { renderList.add(scene); best += cost; } }
        list = renderList; Collections.reverse(list); // back-to-front for translucency

        var pose = WorldEffectView.create(e.getCamera());
        var buffers = mc.m_91269_().m_110104_();
        // One counter serves all passes; the array lets every sink work on the same count. Passes
        // 1 and 3 stop once fewer than 4 remain.
        int[] budget = {32_768};
        int detail = detail();

        // Pass 0: domain barrier shells, seen from outside.
        var barrierBuffer = buffers.m_6299_(TechniqueInk.BARRIER);
        for (var s : list) {
            var p = s.packet; double age = now - s.born;
            // The shell is drawn only from outside and the sky only from inside, so each domain
            // gets at most one of the two per frame.
            if (!domain(p.kind()) || age < 0 || age >= p.duration() || inside(s, camera, age)) continue;
            pose.m_85836_();
            var off = p.center().m_82546_(camera);
            pose.m_85837_(off.f_82479_, off.f_82480_, off.f_82481_);
            DomainBarrierGeometry.shell(TechniqueInk.sink(pose, barrierBuffer, budget),
                    p.radius(), age, p.duration(), p.seed(), detail, false);
            pose.m_85849_();
        }
        buffers.m_109912_(TechniqueInk.BARRIER);

        // Pass 0.5: sky dome for a camera inside a domain (see TechniqueInk.SKY).
        var skyBuffer = buffers.m_6299_(TechniqueInk.SKY);
        for (var s : list) {
            var p = s.packet; double age = now - s.born;
            if (!domain(p.kind()) || age < 0 || age >= p.duration() || !inside(s, camera, age)) continue;
            pose.m_85836_();
            var off = p.center().m_82546_(camera);
            pose.m_85837_(off.f_82479_, off.f_82480_, off.f_82481_);
            DomainBarrierGeometry.sky(TechniqueInk.skySink(pose, skyBuffer, budget),
                    p.radius(), age, p.duration(), detail);
            pose.m_85849_();
        }
        buffers.m_109912_(TechniqueInk.SKY);

        // Pass 1: technique effects (domains seen from inside, shrines, fuga, cuts, web, volleys, charges).
        var typeBuffer = buffers.m_6299_(TechniqueInk.TYPE);
        for (var s : list) {
            var p = s.packet; double age = now - s.born;
            // Charges ignore duration here. tick removes them once renewals stop, and their
            // progress is capped at 1 below.
            if (age < 0 || !charge(p.kind()) && age >= p.duration()) continue;
            var center = p.center(); var axis = p.axis();
            if (charge(p.kind())) {
                // When the owner is found, the charge follows its view. When it is not, the
                // packet's center and axis are used as sent.
                var owner = mc.f_91073_.m_6815_(p.entity());
                if (owner != null) {
                    if (!owner.m_6084_()) continue;
                    axis = owner.m_20252_(e.getPartialTick());
                    // slightly in front of and below the owner's eyes
                    center = owner.m_20299_(e.getPartialTick()).m_82549_(axis.m_82490_(0.8)).m_82520_(0, -0.12, 0);
                }
            }
            pose.m_85836_();
            var off = center.m_82546_(camera);
            pose.m_85837_(off.f_82479_, off.f_82480_, off.f_82481_);
            var out = TechniqueInk.sink(pose, typeBuffer, budget);
            // An axis shorter than about 0.003 blocks falls back to +Z instead of being
            // normalized.
            var fwd = v(axis.m_82556_() < 1.0e-5 ? new Vec3(0, 0, 1) : axis.m_82541_());
            switch (p.kind()) {
                // Domains add their pass 1 effects only for a camera inside; from outside, only
                // the pass 0 shell shows.
                case MALEVOLENT_VOID -> { if (inside(s, camera, age)) SukunaGeometry.domainEffectsStars(out, fwd, p.radius(), age, p.duration(), p.seed(), detail); }
                case UNLIMITED_VOID -> { if (inside(s, camera, age)) DomainBarrierGeometry.cosmos(out, fwd, p.radius(), age, p.duration(), p.seed(), detail); }
                case MALEVOLENT_SHRINE -> SukunaGeometry.shrine(out, fwd, p.radius(), age, p.duration(), p.seed(), detail);
                case SUKUNA_SHRINE -> SukunaGeometry.bossShrine(out, fwd, p.radius(), age, p.duration(), p.seed(), detail, v(camera.m_82546_(center)));
                case FUGA_BLAST -> FugaExplosionGeometry.fire(TechniqueInk.surfaceSink(pose, typeBuffer, budget), p.radius(), age, p.seed(), detail);
                // Each point gets seed plus its index, so neighbouring hits vary.
                case IMPACTS -> { int i = 0; for (var q : p.points()) SukunaGeometry.cutHit(out, v(q.m_82546_(center)), fwd, age, p.seed() + i++, p.red(), detail); }
                case CLEAVE_IMPACTS -> { int i = 0; for (var q : p.points()) SukunaGeometry.cleave(out, v(q.m_82546_(center)), fwd, age, p.seed() + i++, p.red(), detail); }
                case WEB -> SukunaGeometry.web(out, p.radius(), age, p.seed(), p.red(), detail);
                // A cut grows to full length over 3 ticks; at age 1.5 it is half drawn.
                case CUT -> { var len = Math.min(1, age / 3); SukunaGeometry.cleave(out, v(axis).scale(len), fwd, age, p.seed(), p.red(), detail); }
                // Progress is age / duration, capped at 1 because a renewed charge can outlive its
                // duration.
                case FUGA_CHARGE, SLASH_CHARGE -> SukunaGeometry.charge(out, fwd, Math.min(1, age / p.duration()), age,
                        p.kind() == TechniqueFxPacket.Kind.FUGA_CHARGE, p.red(), detail);
                default -> {}
            }
            pose.m_85849_();
            if (budget[0] < 4) break;
        }
        buffers.m_109912_(TechniqueInk.TYPE);

        // Pass 1.5: the fireball's smoke, in its own render type.
        var smokeBuffer = buffers.m_6299_(FugaMaterials.SMOKE);
        for (var s : list) {
            var p = s.packet; double age = now - s.born;
            // Smoke comes after all of pass 1, so it follows the fireball surfaces, placed at the
            // same scene origin.
            if (p.kind() != TechniqueFxPacket.Kind.FUGA_BLAST || age < 0 || age >= p.duration()) continue;
            pose.m_85836_();
            var off = p.center().m_82546_(camera);
            pose.m_85837_(off.f_82479_, off.f_82480_, off.f_82481_);
            FugaExplosionGeometry.smoke(TechniqueInk.surfaceSink(pose, smokeBuffer, budget), p.radius(), age, p.seed(), detail);
            pose.m_85849_();
        }
        buffers.m_109912_(FugaMaterials.SMOKE);

        // Pass 2: shrine geometry inside Malevolent Void.
        var solidBuffer = buffers.m_6299_(TechniqueInk.SHRINE);
        for (var s : list) {
            var p = s.packet; double age = now - s.born;
            if (p.kind() != TechniqueFxPacket.Kind.MALEVOLENT_VOID || age < 0 || age >= p.duration() || !inside(s, camera, age)) continue;
            pose.m_85836_();
            var off = p.center().m_82546_(camera);
            pose.m_85837_(off.f_82479_, off.f_82480_, off.f_82481_);
            var fwd = v(p.axis().m_82556_() < 1.0e-5 ? new Vec3(0, 0, 1) : p.axis().m_82541_());
            SukunaGeometry.domainShrine(TechniqueInk.sink(pose, solidBuffer, budget), fwd, p.radius(), age, p.duration());
            pose.m_85849_();
        }
        buffers.m_109912_(TechniqueInk.SHRINE);

        // Pass 3: cuts inside Malevolent Void, drawn after the shrine geometry.
        var cutBuffer = buffers.m_6299_(TechniqueInk.TYPE);
        for (var s : list) {
            var p = s.packet; double age = now - s.born; if (p.kind() != TechniqueFxPacket.Kind.MALEVOLENT_VOID || age < 0 || age >= p.duration() || !inside(s, camera, age)) continue;
            pose.m_85836_(); var off = p.center().m_82546_(camera); pose.m_85837_(off.f_82479_, off.f_82480_, off.f_82481_);
            var fwd = v(p.axis().m_82556_() < 1.0e-5 ? new Vec3(0, 0, 1) : p.axis().m_82541_());
            SukunaGeometry.domainEffectsCuts(TechniqueInk.sink(pose, cutBuffer, budget), fwd,
     p.radius(), age, p.seed(), detail, DomainBarrierGeometry.visibility(age, p.duration())); pose.m_85849_();
            if (budget[0] < 4) break;
        }
        buffers.m_109912_(TechniqueInk.TYPE);
    }

    /** Tints the fog towards dark red while the camera is inside a Malevolent Shrine, fading in,
     *  out and towards the edge. */
    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor e) {
        var mc = Minecraft.m_91087_();
        // Scenes of another level are ignored here until tick or render clears them.
        if (mc.f_91073_ == null || mc.f_91073_ != world) return; Vec3 eye = e.getCamera().m_90583_();
        double mix = 0, now = mc.f_91073_.m_46467_() + e.getPartialTick();
        for (var s : SCENES.values()) {
            if (s.packet.kind() != TechniqueFxPacket.Kind.MALEVOLENT_SHRINE) continue; double age = now - s.born, r =
            s.packet.radius()
                    , d = eye.m_82554_(s.packet.center());
            // Fades in over 12 ticks, out over the last 16, and towards the edge over 3 blocks,
            // capped at 0.6; the strongest shrine wins. Example: age 6, 40 ticks left and 1.5
            // blocks inside gives 0.5 × 1 × 0.5 × 0.6 = 0.15.
            if (age >= 0 && age < s.packet.duration() && d < r) mix = Math.max(mix, Math.min(1, age / 12) * Math.min(1, (s.packet.duration() - age) / 16) * Math.min(1, (r - d) / 3) * 0.6);
        }
        // Each fog channel is blended linearly by mix towards 0.48, 0.015 and 0.035.
        if (mix > 0) { e.setRed((float)(e.getRed() * (1 - mix) + 0.48 * mix)); e.setGreen((float)(e.getGreen() * (1 - mix) + 0.015 * mix)); e.setBlue((float)(e.getBlue() * (1 - mix) + 0.035 * mix)); }
    }

    // --- teardown ---

    public static void clear() { SCENES.clear(); world = null; }

    /**
     * Leaving the server drops every scene and the stored level.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { clear(); }

    private SukunaEffects() {}
}
