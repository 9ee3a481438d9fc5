package nl.dorranor.toji.realm.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client half of the room cinematic. The camera blends toward a point so that it sits at
 * ({@link #AIM_U}, {@link #AIM_V}) on screen, with a slight zoom, switching to first person
 * while it runs. It holds until the supplied condition turns false, then eases back out and
 * restores the previous camera type.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT)
public final class RealmCamera {

    // Where the fixture sits on screen when the camera has settled, in normalized
    // screen coordinates ([-1,1], +v up).
    private static final float AIM_U = 0.30f;
    private static final float AIM_V = 0.06f;
    /** FOV factor at full blend. */
    private static final float ZOOM = 0.74f;
    /** Blend length in client ticks. */
    private static final int EASE_IN = 12;
    private static final int EASE_OUT = 8;

    private static net.minecraft.world.phys.Vec3 point;
    private static BooleanSupplier open;
    private static long startTick;
    private static long releaseTick = -1;
    private static net.minecraft.client.CameraType previous;

    // Latest post-cinematic camera, for the panel projection.
    private static double camX, camY, camZ;
    private static float camYaw, camPitch, camFov = 70f;

    private RealmCamera() {}

    /** Start (or move to) blending toward {@code at}; safe to call every frame. */
    public static void begin(Vec3 at, BooleanSupplier stillOpen) {
        var mc = Minecraft.getInstance();
        open = stillOpen;
        // Always false while point is null, so the first call always starts a blend.
        boolean same = at.equals(point);
        // Same subject and the blend is already open: don't replay the ease-in.
        if (same && releaseTick < 0) return;
        long now = mc.level == null ? 0 : mc.level.getGameTime();
        // Same subject continuing across a release: a smooth return trip, not a restart.
        startTick = same
                ? now - Math.round(EASE_IN * Mth.clamp(1.0 - (double) (now - releaseTick) / EASE_OUT, 0.0, 1.0))
                : now;
        point = at;
        releaseTick = -1;
        // The camera type is captured only once, so repeated calls never overwrite the saved type
        // with FIRST_PERSON.
        if (previous == null && !mc.options.getCameraType().isFirstPerson()) {
            previous = mc.options.getCameraType();
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        }
    }

    /** 0..1 blend amount for the current frame, eased, sampled at the render partial tick. */
    private static float blend(float partial) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || point == null) return 0f;
        double now = mc.level.getGameTime() + partial;
        // Before release, t rises 0→1 over EASE_IN ticks. After release, it falls 1→0 over
        // EASE_OUT ticks, counted from releaseTick.
        double t = releaseTick >= 0
                ? 1.0 - (now - releaseTick) / EASE_OUT
                : (now - startTick) / EASE_IN;
        t = net.minecraft.util.Mth.clamp(t, 0.0, 1.0);
        // Smoothstep 3t² − 2t³, e.g. t = 0.25 gives about 0.156 and t = 0.5 gives 0.5.
        return (float) (t * t * (3 - 2 * t));
    }

    private static void tick() {
        var mc = Minecraft.getInstance();
        if (point == null) return;
        // A missing condition counts as closed.
        boolean still = open != null && open.getAsBoolean();
        // Release happens only once. The previous camera type comes back at the start of the
        // ease-out, not the end.
        if (!still && releaseTick < 0 && mc.level != null) {
            releaseTick = mc.level.getGameTime();
            if (previous != null) {
                mc.options.setCameraType(previous);
                previous = null;
            }
        }
        // By precedence this reads (released and more than EASE_OUT ticks past release) or no
        // level. Leaving the world therefore clears the state at once.
        if (releaseTick >= 0 && mc.level != null
                && mc.level.getGameTime() - releaseTick > EASE_OUT || mc.level == null) {
            if (previous != null) {
                mc.options.setCameraType(previous);
                previous = null;
            }
            point = null;
            open = null;
        }
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) tick();
    }

    // ---------------------------------------------------------------- camera control

    /** Yaw/pitch (degrees, vanilla convention) that put {@code target} at (AIM_U, AIM_V) on screen. */
    private static float[] aim(Vec3 eye, Vec3 target, float fov, float aspect) {
        Vec3 dir = target.subtract(eye);
        // Vanilla yaw: 0 faces south (+z), -90 faces east (+x).
        float yaw = (float) (Mth.atan2(dir.z, dir.x) * 57.2957763671875) - 90f;
        double distance = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        float pitch = (float) (-Mth.atan2(dir.y, distance) * 57.2957763671875);
        double tan = Math.tan(Math.toRadians(fov) / 2.0);
        // The screen offset turns into an angle through the half-FOV tangent, and the horizontal
        // part is scaled by aspect.
        yaw -= (float) Math.toDegrees(Math.atan(AIM_U * tan * aspect));
        pitch += (float) Math.toDegrees(Math.atan(AIM_V * tan));
        // Two correction passes against the actual projection, since the offsets above
        // are only a first estimate.
        for (int pass = 0; pass < 2; pass++) {
            float[] now = project(eye, target, yaw, pitch, fov, aspect);
            // A null projection means the target sits behind or almost on the camera, so the
            // current estimate is kept.
            if (now == null) break;
            yaw += (float) Math.toDegrees(Math.atan((now[0] - AIM_U) * tan * aspect));
            pitch -= (float) Math.toDegrees(Math.atan((now[1] - AIM_V) * tan));
        }
        // Pitch stays within vanilla's limits.
        return new float[] { yaw, Mth.clamp(pitch, -89f, 89f) };
    }

    /** Projection of {@code target} through a camera looking along (yaw,pitch); u,v in [-1,1]. */
    private static float[] project(Vec3 eye, Vec3 target,
                                   float yaw, float pitch, float fov, float aspect) {
        // Camera basis for vanilla yaw/pitch: looks along
        // (-sin(y)cos(p), -sin(p), cos(y)cos(p)), yaw 0 facing south (+z), yaw -90 facing east.
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        Vec3 forward = new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
        Vec3 right = new Vec3(-Math.cos(y), 0, -Math.sin(y));
        Vec3 up = right.cross(forward);
        Vec3 d = target.subtract(eye);
        double depth = d.dot(forward);
        // Points closer than 0.05 along the view axis get no projection, which keeps the division
        // below away from zero depth.
        if (depth < 0.05) return null;
        double tan = Math.tan(Math.toRadians(fov) / 2.0);
        // ±1 corresponds to the edges of the field of view, horizontally scaled by aspect.
        return new float[] {
                (float) (d.dot(right) / (depth * tan * aspect)),
                (float) (d.dot(up) / (depth * tan)) };
    }

    // ---------------------------------------------------------------- camera events

    /** Where a world point lands on screen in pixels, from the latest camera, or null behind it. */
    public static float[] screen(Vec3 target, int width, int height) {
        float[] p = project(new Vec3(camX, camY, camZ), target, camYaw, camPitch, camFov,
                (float) width / Math.max(1, height));
        // Normalized coordinates become pixels, with v flipped because pixel y grows downward. For
        // example, u = 0.3 at width 1000 gives x = 650.
        return p == null ? null : new float[] { (p[0] + 1) / 2 * width, (1 - p[1]) / 2 * height };
    }

    /**
     * Pixels per world unit at the target's distance: lets callers scale a known world
     * radius into pixel space.
     */
    public static float scale(Vec3 target, int height) {
        // Depth is floored at 0.5 so a target at the camera cannot blow up the scale.
        double depth = Math.max(0.5, target.distanceTo(new Vec3(camX, camY, camZ)));
        // For example, height 1000, depth 10 and FOV 70 give 1000 / (2 × 10 × tan 35°) ≈ 71 pixels
        // per unit.
        return (float) (height / (2 * depth * Math.tan(Math.toRadians(camFov) / 2)));
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        // Only zoom the configured FOV; leave any otherwise-forced FOV alone.
        if (point == null || !event.usedConfiguredFov()) return;
        float t = blend((float) event.getPartialTick());
        // At full blend the FOV shrinks by ZOOM, e.g. 70 becomes 51.8.
        event.setFOV(event.getFOV() * (1f - (1f - ZOOM) * t));
        // camFov is only refreshed here while a cinematic runs. Otherwise it keeps its last value.
        camFov = (float) event.getFOV();
    }

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        // Cache the final post-cinematic camera for the panel projection.
        Vec3 cam = event.getCamera().getPosition();
        // Caching comes before the point check, so screen() and scale() keep tracking the camera
        // outside a cinematic.
        camX = cam.x;
        camY = cam.y;
        camZ = cam.z;
        camYaw = event.getYaw();
        camPitch = event.getPitch();
        if (point == null) return;
        float t = blend((float) event.getPartialTick());
        if (t <= 0f) return;
        var mc = Minecraft.getInstance();
        float aspect = (float) mc.getWindow().getWidth()
                / Math.max(1, mc.getWindow().getHeight());
        // The induced fov influences the effective aiming fov, so aim with it.
        float fov = (float) mc.options.fov().get() * (1f - (1f - ZOOM) * t);
        float[] aim = aim(event.getCamera().getPosition(), point, fov, aspect);
        // wrapDegrees takes the short way round, e.g. from 170 to −170 it turns 20°, not 340°.
        float yaw = event.getYaw() + Mth.wrapDegrees(aim[0] - event.getYaw()) * t;
        float pitch = Mth.lerp(t, event.getPitch(), aim[1]);
        event.setYaw(yaw);
        event.setPitch(pitch);
        // Keep the projection consistent with what renders this frame.
        camYaw = yaw;
        camPitch = pitch;
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        // We are in first person and do not want the player's arm framing the room.
        if (point != null && blend(event.getPartialTick()) > 0f) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void crosshair(net.minecraftforge.client.event.RenderGuiOverlayEvent.Pre event) {
        // The crosshair stays hidden for as long as point is set, including the ease-out.
        if (point != null && event.getOverlay().id()
                .equals(VanillaGuiOverlay.CROSSHAIR.id())) {
            event.setCanceled(true);
        }
    }
}
