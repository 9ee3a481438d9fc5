// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;

/**
 * Draws a GeckoLib object. The .geo.json meshes are art and are not loaded, so a draw is recorded
 * (model, texture, colour, where the pose put it) instead of its vertices.
 */
public class GeoObjectRenderer<T extends GeoAnimatable> {
    private final GeoModel<T> model;
    private final List<String> drawn = new ArrayList<>();

    public GeoObjectRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    public Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.ofRGBA(1f, 1f, 1f, 1f);
    }

    public void render(PoseStack pose, T animatable, MultiBufferSource buffers, RenderType type, VertexConsumer buffer,
            int packedLight) {
        Vector3f at = pose.m_85850_().m_252922_().transformPosition(new Vector3f());
        Color color = getRenderColor(animatable, 0f, packedLight);
        List<String> playing = new ArrayList<>();
        for (AnimationController<?> controller : animatable.getAnimatableInstanceCache().getManagerForId(0)
                .getAnimationControllers().values()) {
            controller.process(0f);
            playing.add(controller.getName() + "=" + controller.getCurrentRawAnimation());
        }
        drawn.add("geo " + model.getModelResource(animatable) + " texture " + getTextureLocation(animatable)
                + " color " + String.format("#%08X", color.argbInt()) + " animations " + playing
                + " at " + at.x() + "," + at.y() + "," + at.z());
    }

    public List<String> drawn() {
        return drawn;
    }
}
