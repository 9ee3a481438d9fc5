// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Runs a frame of the world view: places the camera at the camera entity's eyes and keeps what it showed. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final List<String> frame = new ArrayList<>();

    public Camera m_109153_() {
        return mainCamera;
    }

    /**
     * What the last frame of the world view showed: fog, sky and clouds, what each level stage and
     * each entity in view drew, night vision, and the post passes run over it.
     */
    public List<String> lastFrame() {
        return List.copyOf(frame);
    }

    public void renderLevel(float partialTick, long finishNanos, PoseStack pose) {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity viewer = minecraft.m_91288_();
        frame.clear();
        if (viewer == null) {
            return;
        }
        mainCamera.set(viewer, viewer.m_20299_(partialTick), viewer.m_146908_(), viewer.m_146909_());
        // Forge lets mods turn the camera and change the field of view of the frame.
        net.minecraftforge.client.event.ViewportEvent.ComputeCameraAngles angles = new net.minecraftforge.client.event.ViewportEvent.ComputeCameraAngles(
                this, mainCamera, partialTick, viewer.m_146908_(), viewer.m_146909_(), 0F);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(angles);
        mainCamera.set(viewer, viewer.m_20299_(partialTick), angles.getYaw(), angles.getPitch());
        if (!minecraft.f_91066_.m_92176_().m_90612_()) {
            // Behind the player, or in front of it turned round, the camera stands 4 blocks off its eyes.
            boolean front = minecraft.f_91066_.m_92176_() == net.minecraft.client.CameraType.THIRD_PERSON_FRONT;
            float yaw = angles.getYaw() + (front ? 180F : 0F), pitch = front ? -angles.getPitch() : angles.getPitch();
            mainCamera.set(viewer, viewer.m_20299_(partialTick).m_82546_(Vec3.m_82498_(pitch, yaw).m_82490_(4)), yaw, pitch);
        }
        net.minecraftforge.client.event.ViewportEvent.ComputeFov fov = new net.minecraftforge.client.event.ViewportEvent.ComputeFov(
                this, mainCamera, partialTick, minecraft.f_91066_.m_231837_().m_231551_(), true);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(fov);
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        buffers.m_109911_();
        buffers.takeDrawers();
        int tick = viewer.f_19797_;
        // The sky: its fog, its colour, then what mods draw after it.
        Vec3 fog = FogRenderer.setupColor(mainCamera, partialTick, level);
        frame.add("fog " + rgb(fog) + distances("sky", FogRenderer.setupFog(mainCamera, FogRenderer.FogMode.FOG_SKY, RENDER_DISTANCE, partialTick))
                + distances("terrain", FogRenderer.setupFog(mainCamera, FogRenderer.FogMode.FOG_TERRAIN, RENDER_DISTANCE, partialTick)));
        frame.add(String.format("camera at %.1f %.1f %.1f, yaw %.1f, pitch %.1f, roll %.1f, fov %.1f", mainCamera.m_90583_().f_82479_,
                mainCamera.m_90583_().f_82480_, mainCamera.m_90583_().f_82481_, angles.getYaw(), angles.getPitch(), angles.getRoll(), fov.getFOV()));
        frame.add("sky " + rgb(level.getSkyColor(viewer.m_20182_(), partialTick)) + ", clouds " + rgb(level.getCloudColor(partialTick)));
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, pose, tick, partialTick, buffers);
        stage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, pose, tick, partialTick, buffers);
        stage(RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS, pose, tick, partialTick, buffers);
        stage(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, pose, tick, partialTick, buffers);
        // The entities within the view distance, nearest first, each by its type's renderer.
        Vec3 eye = mainCamera.m_90583_();
        List<Entity> seen = new ArrayList<>();
        for (Entity entity : level.m_104735_()) {
            // The camera's own entity is in view only when the camera is behind or in front of it.
            if ((entity != viewer || !minecraft.f_91066_.m_92176_().m_90612_()) && entity.m_20182_().m_82557_(eye) <= RENDER_DISTANCE * RENDER_DISTANCE) seen.add(entity);
        }
        seen.sort(java.util.Comparator.comparingDouble(e -> e.m_20182_().m_82557_(eye)));
        for (Entity entity : seen) {
            entity(minecraft, entity, eye, partialTick, buffers);
        }
        stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, pose, tick, partialTick, buffers);
        stage(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, pose, tick, partialTick, buffers);
        stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, pose, tick, partialTick, buffers);
        stage(RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS, pose, tick, partialTick, buffers);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, pose, tick, partialTick, buffers);
        stage(RenderLevelStageEvent.Stage.AFTER_WEATHER, pose, tick, partialTick, buffers);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, pose, tick, partialTick, buffers);
        // The first-person hands, over the level.
        if (minecraft.f_91066_.m_92176_().m_90612_() && viewer instanceof net.minecraft.client.player.AbstractClientPlayer player) {
            if (hands == null) hands = new ItemInHandRenderer(minecraft.getItemRenderer());
            List<String> drawn = minecraft.getItemRenderer().drawn();
            int before = drawn.size();
            hands.m_109314_(partialTick, new PoseStack(), buffers, player, 0xF000F0);
            for (String hand : drawn.subList(Math.min(before, drawn.size()), drawn.size())) frame.add("hand " + hand);
        }
        if (viewer instanceof LivingEntity living && (living.m_21023_(MobEffects.f_19611_) || getNightVisionScale(living, partialTick) > 0)) {
            frame.add(String.format("night vision %.2f", getNightVisionScale(living, partialTick)));
        }
    }

    private ItemInHandRenderer hands;

    /** The view distance of the default options: 12 chunks. */
    private static final int RENDER_DISTANCE = 12 * 16;

    private static String distances(String mode, float[] fog) {
        return String.format(", %s fog %.1f..%.1f", mode, fog[0], fog[1]);
    }

    /** Forge's level stage event: what mods drew in it goes to the frame. */
    private void stage(RenderLevelStageEvent.Stage stage, PoseStack pose, int tick, float partialTick,
            MultiBufferSource.BufferSource buffers) {
        buffers.drawer("stage " + stage);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, tick, partialTick, mainCamera));
        buffers.m_109911_();
        buffers.takeDrawers().forEach((drawer, types) -> {
            if (!types.isEmpty()) frame.add(drawer + ": drew " + drawn(types));
        });
    }

    /** One entity: its renderer, and what its model, each layer and the renderer itself drew. */
    private <T extends Entity> void entity(Minecraft minecraft, T entity, Vec3 eye, float partialTick,
            MultiBufferSource.BufferSource buffers) {
        String name = String.format("entity %s #%d at %.1f %.1f %.1f", entity.m_7755_().getString(), entity.m_19879_(),
                entity.m_20185_(), entity.m_20186_(), entity.m_20189_())
                + (minecraft.shouldEntityAppearGlowing(entity) ? " (glowing outline)" : "");
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        EntityRenderer<? super T> renderer = dispatcher.m_114382_(entity);
        if (renderer == null) {
            RuntimeException failure = dispatcher.failure(entity.m_6095_());
            frame.add(name + (failure == null ? ": no renderer" : ": its renderer failed to load: " + failure));
            return;
        }
        if (!renderer.m_5523_(entity, new Frustum(), eye.f_82479_, eye.f_82480_, eye.f_82481_)) {
            return;
        }
        frame.add(name + ": " + renderer.getClass().getName().replaceAll(".*\\.", ""));
        List<String> parts = new ArrayList<>();
        int items = minecraft.getItemRenderer().drawn().size();
        List<String> posed = new ArrayList<>();
        ModelPart.recordDrawnParts(parts);
        ModelPart.recordPoses(posed);
        PoseStack at = new PoseStack();
        Vec3 offset = entity.m_20182_().m_82546_(eye);
        at.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        buffers.drawer("renderer");
        try {
            renderer.m_7392_(entity, entity.m_146908_(), partialTick, at, buffers, 0xF000F0);
        } catch (RuntimeException e) {
            frame.add("  #" + entity.m_19879_() + " failed: " + e);
        } finally {
            ModelPart.recordDrawnParts(null);
            ModelPart.recordPoses(null);
            buffers.m_109911_();
        }
        buffers.takeDrawers().forEach((drawer, types) -> {
            if (!types.isEmpty() || !drawer.equals("renderer")) frame.add("  #" + entity.m_19879_() + " " + drawer + ": drew " + drawn(types));
        });
        if (!posed.isEmpty()) frame.add("  #" + entity.m_19879_() + " pose: " + String.join(", ", new java.util.LinkedHashSet<>(posed)));
        if (!parts.isEmpty()) frame.add("  #" + entity.m_19879_() + " parts: " + String.join(", ", new java.util.LinkedHashSet<>(parts)));
        List<String> held = minecraft.getItemRenderer().drawn();
        for (String item : held.subList(Math.min(items, held.size()), held.size())) frame.add("  #" + entity.m_19879_() + " " + item);
    }

    /** Vertices per render type, as quads or lines where the type draws those. */
    private static String drawn(Map<RenderType, Integer> types) {
        if (types.isEmpty()) return "nothing";
        List<String> out = new ArrayList<>();
        types.forEach((type, vertices) -> out.add(type + " " + switch (type.mode() == null ? VertexFormat.Mode.TRIANGLES : type.mode()) {
            case QUADS -> vertices / 4 + " quads";
            case LINES -> vertices / 2 + " lines";
            default -> vertices + " vertices";
        }));
        return String.join(", ", out);
    }

    /** A post-processing pass that ran over this frame. */
    public void notePost(String pass) {
        frame.add(pass);
    }

    private static String rgb(Vec3 color) {
        return String.format("#%02x%02x%02x", (int) (Mth.m_14036_((float) color.f_82479_, 0F, 1F) * 255),
                (int) (Mth.m_14036_((float) color.f_82480_, 0F, 1F) * 255), (int) (Mth.m_14036_((float) color.f_82481_, 0F, 1F) * 255));
    }

    /** Full night vision while more than 10 seconds remain; in the last 10 seconds it flickers. */
    public static float getNightVisionScale(LivingEntity entity, float partialTick) {
        MobEffectInstance effect = entity.m_21124_(MobEffects.f_19611_);
        if (effect == null) {
            return 0f;
        }
        int left = effect.m_19557_();
        return left > 200 ? 1f : 0.7f + (float) Math.sin((left - partialTick) * Math.PI * 0.2f) * 0.3f;
    }
}
