/*
 * Keeps the client's view of the active Sukuna arena from packets and turns it into a smoothed
 * intensity that tints sky, clouds and fog, thins terrain fog and spawns particles around the
 * player. receive stores the latest active packet together with the level and game time it arrived
 * in. Each end-of-tick pass asks target for a goal built from the arena state and the eye's
 * horizontal distance to the arena, then eases intensity toward that goal and keeps the prior
 * value in previous. The render hooks blend previous and intensity by the partial tick, so the
 * effect moves smoothly between ticks. Losing the world or logging out zeroes all of it and clears
 * the boss bar's memory.
 */
package nl.dorranor.toji.boss.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.boss.VesselTransformation;
import nl.dorranor.toji.network.SukunaArenaPacket;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT)
public final class SukunaAtmosphere {
    /**
     * Reddish dust used for the rising embers, whose spawn chance scales with intensity.
     */
    private static final DustParticleOptions EMBER =
            new DustParticleOptions(new Vector3f(0.9F, 0.12F, 0.1F), 0.7F);

    private static SukunaArenaPacket state;
    private static ClientLevel level;
    /**
     * Game time of the last active packet; target drops the state once 80 ticks pass without a
     * newer one.
     */
    private static long received;
    private static float intensity;
    /**
     * Intensity at the start of the current tick, kept so strength can interpolate within a frame.
     */
    private static float previous;

    private SukunaAtmosphere() {
    }

    public static void receive(SukunaArenaPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (!packet.active()) {
            // An inactive packet clears the state only when it names the same boss entity, so a
            // stop for another entity leaves the current arena in place.
            if (state != null && state.entity() == packet.entity()) state = null;
            return;
        }
        state = packet;
        level = mc.f_91073_;
        received = mc.f_91073_.m_46467_();
    }

    public static SukunaArenaPacket state() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns null when the loaded world differs from the one the packet arrived in, so a
        // world change hides the old arena at once.
        if (mc.f_91073_ == null || mc.f_91073_ != level) return null;
        return state;
    }

    /**
     * Blends last tick's value toward this tick's: partial 0.5 with previous 0.2 and intensity 0.4
     * gives 0.3.
     */
    public static float strength(float partial) {
        return Mth.m_14179_(partial, previous, intensity);
    }

    private static float target(ClientLevel world, Vec3 eye) {
        SukunaArenaPacket arena = state;
        if (arena == null || world != level) return 0;
        // Drop a stale arena state when no update arrived for a while.
        if (world.m_46467_() - received > 80) {
            state = null;
            return 0;
        }
        // Ticks since the current arena state began; only state 0 uses it, through the
        // transformation's sky curve.
        double local = world.m_46467_() - arena.stateStart();
        float base = switch (arena.state()) {
            case 0 -> (float) VesselTransformation.sky(local);
            case 1 -> 0.30F;
            case 2 -> arena.phase() == 2 ? 0.90F : 0.75F;
            case 3 -> 1.0F;
            case 4 -> 0.82F;
            case 5 -> 0.22F;
            default -> 0.0F;
        };
        double dx = eye.f_82479_ - (arena.cx() + 0.5);
        double dz = eye.f_82481_ - (arena.cz() + 0.5);
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Full strength inside the radius around the block centre, falling linearly to zero 48
        // blocks past it: with radius 30, an eye 54 blocks away gives 1 - 24/48 = 0.5.
        float presence = (float) Mth.m_14008_(1.0 - (distance - arena.radius()) / 48.0, 0.0, 1.0);
        return base * presence;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no world or player every field is reset, so nothing carries over into the next
        // world.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            state = null;
            level = null;
            previous = 0;
            intensity = 0;
            return;
        }
        if (mc.f_91073_ != level && state != null) state = null;

        // previous must be saved before intensity moves, or strength would interpolate between two
        // equal values.
        previous = intensity;
        float goal = target(mc.f_91073_, mc.f_91074_.m_146892_());
        // Closes 6% of the remaining gap per tick: from 0 toward 1 it reaches 0.06, then about
        // 0.116; the snap below ends the otherwise endless approach.
        intensity += (goal - intensity) * 0.06F;
        if (Math.abs(goal - intensity) < 0.003F) intensity = goal;
        // Particles need intensity above 0.30, so state 5 (0.22) and state 1 (at most 0.30) never
        // spawn any.
        if (intensity <= 0.30F || mc.m_91104_()) return;

        RandomSource random = mc.f_91073_.f_46441_;
        Vec3 eye = mc.f_91074_.m_146892_();
        // At full intensity a falling particle appears on about 80% of ticks within a 16-block
        // square up to 6 blocks above the eye; embers below reach 35%.
        if (random.m_188501_() < intensity * 0.8F) {
            mc.f_91073_.m_7106_(ParticleTypes.f_123790_,
                eye.f_82479_ + (random.m_188500_() - 0.5) * 16,
                eye.f_82480_ + random.m_188500_() * 6,
                eye.f_82481_ + (random.m_188500_() - 0.5) * 16,
                0, -0.02, 0);
        }
        if (random.m_188501_() < intensity * 0.35F) {
            mc.f_91073_.m_7106_(EMBER,
                eye.f_82479_ + (random.m_188500_() - 0.5) * 12,
                eye.f_82480_ - 1 + random.m_188500_() * 3,
                eye.f_82481_ + (random.m_188500_() - 0.5) * 12,
                0, 0.03, 0);
        }
    }

    public static Vec3 tintSky(Vec3 color, float partial) {
        // Sky is pulled toward dark red by up to 85% of the strength; clouds use 75% and fog 70%,
        // so the sky shifts most.
        float amount = strength(partial) * 0.85F;
        if (amount <= 0) return color;
        return new Vec3(
            Mth.m_14139_(amount, color.f_82479_, 0.58),
            Mth.m_14139_(amount, color.f_82480_, 0.035),
            Mth.m_14139_(amount, color.f_82481_, 0.060));
    }

    public static Vec3 tintClouds(Vec3 color, float partial) {
        float amount = strength(partial) * 0.75F;
        if (amount <= 0) return color;
        return new Vec3(
            Mth.m_14139_(amount, color.f_82479_, 0.42),
            Mth.m_14139_(amount, color.f_82480_, 0.070),
            Mth.m_14139_(amount, color.f_82481_, 0.080));
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        float amount = strength((float) event.getPartialTick()) * 0.70F;
        if (amount <= 0) return;
        event.setRed(Mth.m_14179_(amount, event.getRed(), 0.42F));
        event.setGreen(Mth.m_14179_(amount, event.getGreen(), 0.03F));
        event.setBlue(Mth.m_14179_(amount, event.getBlue(), 0.05F));
    }

    @SubscribeEvent
    public static void fogDistance(ViewportEvent.RenderFog event) {
        SukunaArenaPacket arena = state();
        // Fog is drawn in only during arena state 3 and only for terrain fog.
        if (arena == null || arena.state() != 3)
            return;
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN)
            return;

        float amount = strength((float) event.getPartialTick());
        if (amount <= 0.05F) return;

        // At full strength the far plane shrinks to 65% and the near plane to half; Forge applies
        // changed fog distances only when the event is cancelled.
        event.setFarPlaneDistance(event.getFarPlaneDistance() * (1 - 0.35F * amount));
        event.setNearPlaneDistance(event.getNearPlaneDistance() * (1 - 0.5F * amount));
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the same fields as the no-world branch of tick and also forgets which boss bars
        // were seen, so fades replay next session.
        state = null;
        level = null;
        previous = 0;
        intensity = 0;
        SukunaBossBar.clear();
    }
}
