// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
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

    /** What the last frame of the world view showed: sky and clouds, night vision, glowing entities. */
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
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ViewportEvent.ComputeFov(
                this, mainCamera, partialTick, minecraft.f_91066_.m_231837_().m_231551_(), true));
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        frame.add("sky " + rgb(level.getSkyColor(viewer.m_20182_(), partialTick)) + ", clouds " + rgb(level.getCloudColor(partialTick)));
        if (viewer instanceof LivingEntity living && living.m_21023_(MobEffects.f_19611_)) {
            frame.add(String.format("night vision %.2f", getNightVisionScale(living, partialTick)));
        }
        for (Entity entity : level.m_104735_()) {
            if (entity != viewer && minecraft.shouldEntityAppearGlowing(entity)) {
                frame.add("glowing outline: " + entity.m_7755_().getString());
            }
        }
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
