/*
 * Draws clothing boxes over the body, arms and legs of Horserer sorcerers: a white, gold-belted
 * outfit for healers, and only a dark belt and brown trousers for others. Five boxes are baked
 * once in the constructor, each slightly larger than the limb it covers. Render reuses them by
 * saving the pose, applying one limb's transform, drawing and restoring, so each piece follows
 * that limb's animation.
 */
package nl.dorranor.toji.village.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import nl.dorranor.toji.village.Horserer;
import nl.dorranor.toji.village.HorsererHealer;
import nl.dorranor.toji.village.JujutsuSorcerer;

final class HorseClothesLayer extends RenderLayer<JujutsuSorcerer, HorsererRenderer.Body> {
    private final ModelPart pants;
    private final ModelPart shirt;
    private final ModelPart skirt;
    private final ModelPart belt;
    private final ModelPart sleeve;

    HorseClothesLayer(RenderLayerParent<JujutsuSorcerer, HorsererRenderer.Body> parent) {
        super(parent);
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Pants and sleeves are 4.4 wide around the limb centre, which is 0.2 past a 4-wide limb
        // on each side, so they sit just outside its surface.
        root.m_171599_("pants", CubeListBuilder.m_171558_()
            .m_171481_(-2.2f,-.1f,-2.2f,4.4f,8,4.4f), PartPose.f_171404_);
        root.m_171599_("shirt", CubeListBuilder.m_171558_()
            .m_171481_(-4.2f,-.1f,-2.2f,8.4f,12.2f,4.4f), PartPose.f_171404_);
        // The skirt runs from y 10 to 22, hanging below the shirt, which ends at 12.1. The belt
        // covers y 9.8 to 11.8, where the two meet.
        root.m_171599_("skirt", CubeListBuilder.m_171558_()
            .m_171481_(-4.8f,10,-2.8f,9.6f,12,5.6f), PartPose.f_171404_);
        root.m_171599_("belt", CubeListBuilder.m_171558_()
            .m_171481_(-4.4f,9.8f,-2.4f,8.8f,2,4.8f), PartPose.f_171404_);
        root.m_171599_("sleeve", CubeListBuilder.m_171558_()
            .m_171481_(-2.2f,-2.2f,-2.2f,4.4f,8,4.4f), PartPose.f_171404_);
        ModelPart baked = LayerDefinition.m_171565_(mesh, 16, 16).m_171564_();
        sleeve = baked.m_171324_("sleeve"); pants = baked.m_171324_("pants");
        shirt = baked.m_171324_("shirt"); skirt = baked.m_171324_("skirt");
        belt = baked.m_171324_("belt");
    }

    /**
     * Each call asks the buffer source for a buffer keyed by a block texture in the minecraft
     * namespace, so "white_wool" resolves to textures/block/white_wool.png.
     */
    private void draw(ModelPart part, PoseStack pose, MultiBufferSource buffers, int light, String texture) {
        part.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(
            new ResourceLocation("minecraft", "textures/block/" + texture + ".png"))),
            light, OverlayTexture.f_118083_);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, JujutsuSorcerer e,
            float swing, float speed, float partial, float age, float headY, float headX) {
        // Entities that are not Horserer, or that m_20145_ flags, get no clothes. The healer test
        // then picks both which pieces are drawn and their textures.
        if (!(e instanceof Horserer) || e.m_20145_()) return;
        boolean healer = e instanceof HorsererHealer;
        pose.m_85836_();
        m_117386_().f_102810_.m_104299_(pose);
        if (healer) {
            draw(shirt, pose, buffers, light, "white_wool");
            draw(skirt, pose, buffers, light, "white_wool");
        }
        draw(belt, pose, buffers, light, healer ? "gold_block" : "dark_oak_planks");
        pose.m_85849_();
        // Sleeves are drawn only for healers, once per arm. After the arm transform, each sleeve
        // is shifted a sixteenth of a block on x: negative for the first arm part and positive for
        // the second.
        if (healer) for (int side = 0; side < 2; side++) {
            ModelPart arm = side == 0 ? m_117386_().f_102811_ : m_117386_().f_102812_;
            pose.m_85836_();
            arm.m_104299_(pose);
            pose.m_85837_(side == 0 ? -.0625 : .0625, 0, 0);
            draw(sleeve, pose, buffers, light, "white_wool");
            pose.m_85849_();
        }
        // Both legs reuse the same pants box, each inside its own push and pop so that one leg's
        // transform does not carry into the other.
        for (ModelPart leg : new ModelPart[] {m_117386_().f_102813_, m_117386_().f_102814_}) {
            pose.m_85836_();
            leg.m_104299_(pose);
            draw(pants, pose, buffers, light, healer ? "white_wool" : "brown_wool");
            pose.m_85849_();
        }
    }
}
