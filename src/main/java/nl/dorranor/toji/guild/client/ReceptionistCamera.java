/*
 * begin starts easing toward an entity id; tick, at the end of each client tick, notices when the
 * ReceptionistScreen for that id is no longer shown, records releaseTick, restores any saved
 * perspective and drops the target once the ease-out has run. The FOV and camera-angle events use
 * blend to mix the normal view toward one that frames the clerk's chest. angles also records the
 * camera's final position and angles, and fov the final FOV, which screen and scale project
 * through. The crosshair is hidden while a target is held, and the hand only while blend is above
 * zero.
 */
package nl.dorranor.toji.guild.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Eases the first-person camera toward the guild receptionist while their
 * screen is open, narrowing the field of view, and eases back out once it
 * closes.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT)
public final class ReceptionistCamera {
    /** Screen position (normalised device coordinates) the clerk's chest is framed at. */
    static final float AIM_U = 0.30f;
    /**
     * Vertical share of that position, positive upward in project's output.
     */
    static final float AIM_V = 0.06f;
    static final float ZOOM = 0.74f;

    /**
     * Ease lengths in game ticks.
     */
    private static final int EASE_IN = 12;
    private static final int EASE_OUT = 8;
    /**
     * Entity id being framed, -1 when none; releaseTick is -1 while the screen is held and
     * otherwise the tick the ease-out began.
     */
    private static int target = -1;
    private static long startTick;
    private static long releaseTick = -1;
    /** Perspective to hand back when this moment lets go; null = never took it. */
    private static CameraType previous;

    /**
     * Camera state last seen in angles, with camFov set in fov; it starts at 70 until the first
     * FOV event.
     */
    private static double camX, camY, camZ;
    private static float camYaw, camPitch, camFov = 70;

    static void begin(int entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Calling again for the clerk already held is a no-op, so the ease-in does not restart.
        if (target == entity && releaseTick < 0) return;
        // now is 0 without a world. Example of the backdating below: ease-out began 2 ticks ago,
        // so 1 - 2/8 = 0.75 and startTick moves back round(12 × 0.75) = 9 ticks, and blend resumes
        // at 0.75.
        long now = minecraft.f_91073_ == null ? 0 : minecraft.f_91073_.m_46467_();
        // Reopening the same clerk during ease-out backdates the start so that blend goes on from
        // where the ease-out has brought it.
        startTick = target == entity && releaseTick >= 0
                ? now - Math.round(EASE_IN * Mth.m_14008_(1.0 - (double) (now - releaseTick) / EASE_OUT, 0.0, 1.0))
                : now;
        target = entity;
        releaseTick = -1;

        // The perspective is saved and switched to first person only when none is saved yet and
        // the current one fails m_90612_; tick hands it back.
        if (previous == null && !minecraft.f_91066_.m_92176_().m_90612_()) {
            previous = minecraft.f_91066_.m_92176_();
            minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
    }

    /**
     * True only while a target is held and not easing out.
     */
    static boolean active() {
        return target >= 0 && releaseTick < 0;
    }

    private static Entity entity() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Looks the entity up by id on each call; null without a world or target.
        return minecraft.f_91073_ == null || target < 0 ? null : minecraft.f_91073_.m_6815_(target);
    }

    private static float blend(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || target < 0) return 0;
        double now = minecraft.f_91073_.m_46467_() + partialTick;
        // Ease-in runs t from 0 to 1 over 12 ticks after startTick; ease-out runs it from 1 to 0
        // over 8 ticks after releaseTick.
        double t = releaseTick >= 0 ? 1 - (now - releaseTick) / EASE_OUT : (now - startTick) / EASE_IN;
        t = Mth.m_14008_(t, 0, 1);
        // Smoothstep curve with zero slope at both ends: t 0.5 gives 0.5, t 0.25 gives 0.15625.
        return (float) (t * t * (3 - 2 * t));
    }

    private static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (target < 0) return;
        // Open only when the current screen is a ReceptionistScreen for this same id; any other
        // screen, or none, starts the release.
        boolean open = minecraft.f_91080_ instanceof ReceptionistScreen screen && screen.npc() == target;
        if (!open && releaseTick < 0 && minecraft.f_91073_ != null) {
            // Recorded once, since releaseTick at or above 0 blocks this branch on later ticks.
            releaseTick = minecraft.f_91073_.m_46467_();
            if (previous != null) {
                minecraft.f_91066_.m_92157_(previous);
                previous = null;
            }
        }
        // The target is kept through the full ease-out so blend can reach 0 first; the check is
        // strictly greater than 8, so it clears on the ninth tick.
        if (releaseTick >= 0 && minecraft.f_91073_ != null
                && minecraft.f_91073_.m_46467_() - releaseTick > EASE_OUT) {
            target = -1;
        }
        // Without a world, the target is dropped and the perspective handed back.
        if (minecraft.f_91073_ == null) {
            if (previous != null) {
                minecraft.f_91066_.m_92157_(previous);
                previous = null;
            }
            target = -1;
        }
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) tick();
    }

    /** Yaw/pitch putting the chest at the assigned screen position — two fixed
     *  point iterations of the exact projection refine the first estimate. */
    private static float[] aim(Vec3 eye, Vec3 point, float fov, float aspect) {
        Vec3 delta = point.m_82546_(eye);
        float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875) - 90;
        float pitch = (float) -(Mth.m_14136_(delta.f_82480_,
                Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_))
                * 57.2957763671875);
        // First estimate shifts the direct aim by the angles that put AIM_U, AIM_V off centre at
        // this FOV; at FOV 70 with 16:9, yaw moves by atan(0.30 × 0.70 × 1.78) ≈ 20.5 degrees.
        double t = Math.tan(Math.toRadians(fov) / 2);
        yaw -= (float) Math.toDegrees(Math.atan(AIM_U * t * aspect));
        pitch += (float) Math.toDegrees(Math.atan(AIM_V * t));
        for (int i = 0; i < 2; i++) {
            float[] at = project(eye, point, yaw, pitch, fov, aspect);
            // If the point falls behind or nearly at the camera, the estimate so far is kept.
            if (at == null) break;
            yaw += (float) Math.toDegrees(Math.atan((at[0] - AIM_U) * t * aspect));
            pitch -= (float) Math.toDegrees(Math.atan((at[1] - AIM_V) * t));
        }
        // Pitch is clamped to ±89; yaw is not wrapped here.
        return new float[]{yaw, Mth.m_14036_(pitch, -89.0f, 89.0f)};
    }

    /**
     * Maps a world point to normalised screen coordinates, x to the right and y up, reaching ±1 at
     * the view edges for the given FOV and aspect; null when its depth along the view is under
     * 0.05.
     */
    static float[] project(Vec3 eye, Vec3 point, float yaw, float pitch, float fov, float aspect) {
        double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
        Vec3 forward = new Vec3(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        Vec3 right = new Vec3(-Math.cos(yr), 0, -Math.sin(yr));
        // up is right crossed with forward, perpendicular to both.
        Vec3 up = right.m_82537_(forward);
        Vec3 d = point.m_82546_(eye);
        double depth = d.m_82526_(forward);
        if (depth < 0.05) return null;
        double t = Math.tan(Math.toRadians(fov) / 2);
        return new float[]{(float) (d.m_82526_(right) / (depth * t * aspect)),
                (float) (d.m_82526_(up) / (depth * t))};
    }

    /** A world point projected to screen pixels through the last camera state;
     *  null when it lies behind the camera. */
    static float[] screen(Vec3 point, int w, int h) {
        float[] at = project(new Vec3(camX, camY, camZ), point, camYaw, camPitch, camFov,
                (float) w / Math.max(1, h));
        // Converts to pixels with y flipped: (0, 0) maps to the screen centre and (1, 1) to the
        // top-right corner.
        return at == null ? null
                : new float[]{(at[0] + 1) / 2 * w, (1 - at[1]) / 2 * h};
    }

    /** Pixels per world unit at a world point's depth, that frame. */
    static float scale(Vec3 point, int screenH) {
        // Straight-line distance, floored at 0.5, stands in for depth; at 5 units, FOV 70 and a
        // 1080 px screen that gives 1080 / (2 × 5 × 0.70) ≈ 154 px per unit.
        double depth = Math.max(0.5, point.m_82554_(new Vec3(camX, camY, camZ)));
        return (float) (screenH / (2 * depth * Math.tan(Math.toRadians(camFov) / 2)));
    }

    static Vec3 chest(Entity villager, float partialTick) {
        // The point sits 0.72 of m_20206_ above the position m_20318_ returns for partialTick.
        return villager.m_20318_(partialTick).m_82520_(0, villager.m_20206_() * 0.72, 0);
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        // Events with usedConfiguredFov false pass through; at full blend the FOV shrinks by 26%,
        // so 70 becomes 51.8.
        if (target < 0 || !event.usedConfiguredFov()) return;
        float t = blend((float) event.getPartialTick());
        event.setFOV(event.getFOV() * (1 - 0.26f * t));
        // Saved so screen and scale project with the narrowed FOV.
        camFov = (float) event.getFOV();
    }

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        // Camera state is recorded before any early return, so screen and scale stay current even
        // without a target.
        Vec3 position = event.getCamera().m_90583_();
        camX = position.f_82479_;
        camY = position.f_82480_;
        camZ = position.f_82481_;
        camYaw = event.getYaw();
        camPitch = event.getPitch();

        Entity villager = entity();
        if (villager == null) return;
        float t = blend((float) event.getPartialTick());
        if (t <= 0) return;
        Minecraft minecraft = Minecraft.m_91087_();
        float aspect = (float) minecraft.m_91268_().m_85441_()
                / Math.max(1, minecraft.m_91268_().m_85442_());
        // The FOV is rebuilt with the same 26% narrowing fov applies, so aim solves for the view
        // that will actually be rendered.
        float fov = minecraft.f_91066_.m_231837_().m_231551_() * (1 - 0.26f * t);
        float[] wanted = aim(position, chest(villager, (float) event.getPartialTick()), fov, aspect);
        // At t = 1 the view takes the aimed yaw and pitch exactly; at smaller t it stops partway
        // from the player's own angles.
        float yaw = event.getYaw() + Mth.m_14177_(wanted[0] - event.getYaw()) * t;
        float pitch = Mth.m_14179_(t, event.getPitch(), wanted[1]);
        event.setYaw(yaw);
        event.setPitch(pitch);
        // Blended angles are saved so screen and scale match the rendered frame.
        camYaw = yaw;
        camPitch = pitch;
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        // Hide the held item while the camera is framing the clerk.
        if (target >= 0 && blend(event.getPartialTick()) > 0) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void crosshair(RenderGuiOverlayEvent.Pre event) {
        // The crosshair stays hidden for as long as a target is held, including the whole
        // ease-out, whereas the hand also needs blend above zero.
        if (target >= 0 && event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) {
            event.setCanceled(true);
        }
    }

    private ReceptionistCamera() {
    }
}
