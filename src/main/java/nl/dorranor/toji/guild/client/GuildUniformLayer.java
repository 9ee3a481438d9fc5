/*
 * Draws a clothing and hair overlay on guild clerk entities from a set of cube parts built once in
 * the constructor. The render entry point picks between two outfits depending on whether the
 * entity is an Innkeeper. A Barmaid gets its own colours and face index within that outfit. Each
 * part is positioned by copying the transform of the matching parent model part (body, head, arms,
 * legs) before drawing, so the overlay follows the base model's animation. Almost every part uses
 * a vanilla block texture chosen by name.
 */
package nl.dorranor.toji.guild.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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

import nl.dorranor.toji.guild.Barmaid;
import nl.dorranor.toji.guild.GuildClerk;
import nl.dorranor.toji.guild.Innkeeper;
import nl.dorranor.toji.village.client.NpcFace;

final class GuildUniformLayer extends RenderLayer<GuildClerk, GuildClerkRenderer.Model> {
    private final ModelPart blouse, vest, skirt, ribbon, buttons, hair, sleeve, boot, skinHead, innBodice, innSkirt, apron, innHair, neckline;

    GuildUniformLayer(RenderLayerParent<GuildClerk, GuildClerkRenderer.Model> parent) {
        super(parent);
        // Every part sits on the root at the default pose. Its cube offsets are given relative to
        // the model part it will later follow, so one mesh can serve body, head, arm and leg
        // anchors alike.
        MeshDefinition mesh = new MeshDefinition(); PartDefinition r = mesh.m_171576_();
        r.m_171599_("skin_head", CubeListBuilder.m_171558_().m_171481_(-4,-8,-4,8,8,8), PartPose.f_171404_);
        r.m_171599_("blouse", CubeListBuilder.m_171558_().m_171481_(-4.15f, 3, -2.15f, 8.3f, 9.4f, 4.3f).m_171481_(-4.15f, 0, -2.15f, 2, 3.1f, 4.3f).m_171481_(2.15f, 0, -2.15f, 2, 3.1f, 4.3f), PartPose.f_171404_);
        r.m_171599_("neckline", CubeListBuilder.m_171558_().m_171481_(-2.15f, 0, -2.17f, 4.3f, 3.15f, 0.3f).m_171481_(-0.6f, 2.4f, -3.55f, 1.2f, 1.15f, 0.15f), PartPose.f_171404_);
        r.m_171599_("vest", CubeListBuilder.m_171558_().m_171481_(-4.25f, 3, -2.25f, 8.5f, 9, 4.5f).m_171481_(-3.8f, 2, -3.5f, 3.7f, 3.5f, 1.5f).m_171481_(.1f, 2, -3.5f, 3.7f, 3.5f, 1.5f), PartPose.f_171404_);
        r.m_171599_("skirt", CubeListBuilder.m_171558_().m_171481_(-4.6f, 11, -2.7f, 9.2f, 6, 5.4f), PartPose.f_171404_);
        r.m_171599_("ribbon", CubeListBuilder.m_171558_().m_171481_(-2.1f, .4f, -2.7f, 4.2f, 1.5f, .7f).m_171481_(-.6f, 2, -2.7f, 1.2f, 2.5f, .7f), PartPose.f_171404_);
        r.m_171599_("buttons", CubeListBuilder.m_171558_().m_171481_(-.4f, 5, -2.6f, .8f, .8f, .5f).m_171481_(-.4f, 8, -2.6f, .8f, .8f, .5f).m_171481_(-4.3f, 10.5f, -2.6f, 8.6f, .6f, .5f), PartPose.f_171404_);
        r.m_171599_("hair", CubeListBuilder.m_171558_().m_171481_(-4.3f, -8.4f, -4.1f, 8.6f, 2, 8.4f).m_171481_(-4.3f, -6.5f, 2.8f, 8.6f, 7.5f, 1.6f).m_171481_(-4.4f, -6.5f, -3.8f, 1, 6.8f, 7.8f).m_171481_(3.4f, -6.5f, -3.8f, 1, 6.8f, 7.8f).m_171481_(-2.6f, -10.3f, 2, 5.2f, 4, 3.7f), PartPose.f_171404_);
        r.m_171599_("sleeve", CubeListBuilder.m_171558_().m_171481_(-2.15f, -2.15f, -2.15f, 3.3f, 7.3f, 4.3f), PartPose.f_171404_);
        r.m_171599_("boot", CubeListBuilder.m_171558_().m_171481_(-2.15f, 6, -2.2f, 4.3f, 6.2f, 4.4f), PartPose.f_171404_);
        r.m_171599_("inn_bodice", CubeListBuilder.m_171558_().m_171481_(-4.25f,2,-2.3f,8.5f,10,4.6f).m_171481_(-3.9f,2,-5.1f,3.8f,4,2.9f).m_171481_(.1f,2,-5.1f,3.8f,4,2.9f), PartPose.f_171404_);
        r.m_171599_("inn_skirt", CubeListBuilder.m_171558_().m_171481_(-4.9f,11,-3,9.8f,10,6), PartPose.f_171404_);
        r.m_171599_("apron", CubeListBuilder.m_171558_().m_171481_(-3.1f,10.8f,-3.15f,6.2f,8.5f,.35f).m_171481_(-4.95f,10,-3.1f,9.9f,1,6.2f), PartPose.f_171404_);
        r.m_171599_("inn_hair", CubeListBuilder.m_171558_().m_171481_(-4.3f,-8.4f,-4.1f,8.6f,2,8.4f).m_171481_(-4.3f,-6.5f,2.8f,8.6f,14,1.6f).m_171481_(-4.4f,-6.5f,-3.8f,1,10,7.8f).m_171481_(3.4f,-6.5f,-3.8f,1,10,7.8f), PartPose.f_171404_);
        // The mesh is baked once with a 64 by 64 texture size. Every field below is looked up by
        // the same string used when adding the part, so renaming one side alone breaks the lookup.
        ModelPart root = LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
        neckline=root.m_171324_("neckline"); skinHead=root.m_171324_("skin_head"); blouse=root.m_171324_("blouse"); vest=root.m_171324_("vest"); skirt=root.m_171324_("skirt"); ribbon=root.m_171324_("ribbon");
        buttons=root.m_171324_("buttons"); hair=root.m_171324_("hair"); sleeve=root.m_171324_("sleeve"); boot=root.m_171324_("boot"); innBodice=root.m_171324_("inn_bodice"); innSkirt=root.m_171324_("inn_skirt"); apron=root.m_171324_("apron"); innHair=root.m_171324_("inn_hair");
    }

    /**
     * Builds the path "textures/block/<texture>.png" in the minecraft namespace, so callers pass
     * only a block texture name such as "cyan_wool".
     */
    private void draw(ModelPart part, PoseStack pose, MultiBufferSource buffers, int light, String texture) {
        part.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(new ResourceLocation("minecraft", "textures/block/" + texture + ".png"))), light, OverlayTexture.f_118083_);
    }
    /**
     * Emits one textured quad for the face: x from -0.25 to 0.25, y from -0.5 to 0 and z fixed at
     * -0.253. It uses the full 0 to 1 UV range of guild_face.png, with the top corners at v=0 and
     * the bottom at v=1.
     */
    private void face(PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer vertexConsumer = buffers.m_6299_(RenderType.m_110458_(new ResourceLocation("tojisurvival", "textures/entity/guild_face.png")));
        PoseStack.Pose matrix=pose.m_85850_(); float left=-0.25f;float depth=-0.253f; vertex(vertexConsumer,matrix,left,-0.5f,depth,0,0,light); vertex(vertexConsumer,matrix,left,0,depth,0,1,light); vertex(vertexConsumer,matrix,0.25f,0,depth,1,1,light); vertex(vertexConsumer,matrix,0.25f,-0.5f,depth,1,0,light);
    }
    /**
     * Writes a single vertex: opaque white colour, the given UV, the default overlay, the passed
     * light, and a normal of (0,0,-1) transformed by the pose's normal matrix.
     */
    private static void vertex(VertexConsumer vertexConsumer, PoseStack.Pose matrix, float x, float y, float z, float uCoord,  float vCoord, int light) {
        vertexConsumer.m_252986_(matrix.m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(uCoord, vCoord)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(matrix.m_252943_(), 0.0F, 0.0F, -1.0F).m_5752_();
    }
    @Override public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, GuildClerk entity, float limb, float speed, float partial, float age, float yaw, float pitch) {
        // The whole layer is skipped when this entity check is true, so no part of the outfit is
        // drawn in that state.
        if (entity.m_20145_()) return;
        // The outfit choice is fixed by type. A Barmaid only gets its green bodice and terracotta
        // hair when it is also an Innkeeper, because both checks sit inside the inn branch.
        boolean inn = entity instanceof Innkeeper;
        GuildClerkRenderer.Model model = m_117386_();
        // Body parts follow the body's transform. For example, a plain Innkeeper gets a red_wool
        // bodice, brown_wool skirt, white apron and green ribbon. A non-inn clerk gets a cyan_wool
        // vest, blue_wool skirt, no apron and a red ribbon.
        pose.m_85836_(); model.f_102810_.m_104299_(pose); draw(blouse,pose,buffers,light,"white_concrete"); draw(neckline,pose,buffers,light,"white_terracotta"); draw(inn?innBodice:vest,pose,buffers,light,inn?(entity instanceof Barmaid?"green_wool":"red_wool"):"cyan_wool"); draw(inn?innSkirt:skirt,pose,buffers,light,inn?"brown_wool":"blue_wool"); if(inn) draw(apron,pose,buffers,light,"white_wool"); draw(ribbon,pose,buffers,light,inn?"green_wool":"red_wool"); draw(buttons,pose,buffers,light,"gold_block"); pose.m_85849_();
        // The head block opens here and stays open through the hair and face calls, closing only
        // after NpcFace.draw.
        pose.m_85836_(); model.f_102808_.m_104299_(pose); draw(skinHead,pose,buffers,light,"white_terracotta");
        // The non-inn hair is the only part here drawn with a mod texture instead of a block
        // texture, so it bypasses draw.
        if (inn) draw(innHair,pose,buffers,light,entity instanceof Barmaid?"terracotta":"brown_terracotta"); else hair.m_104301_(pose,buffers.m_6299_(RenderType.m_110458_(new ResourceLocation("tojisurvival","textures/entity/lizzy_hair.png"))),light,OverlayTexture.f_118083_);
        // The face index is chosen in order: Barmaid gives 2, any other Innkeeper gives 1, and
        // everyone else gives 0.
        NpcFace.draw(pose, buffers, light, entity instanceof Barmaid ? 2 : inn ? 1 : 0, -8.0F); pose.m_85849_();
        // Both arms share one sleeve part. Only the second arm is shifted by 0.0625 along x before
        // drawing, and each iteration restores the pose afterwards.
        for (ModelPart arm : new ModelPart[]{model.f_102811_, model.f_102812_}) { pose.m_85836_(); arm.m_104299_(pose); if (arm == model.f_102812_) pose.m_85837_(.0625,0,0); draw(sleeve,pose,buffers,light,"white_concrete"); pose.m_85849_(); }
        // Both legs reuse the single boot part in brown_wool, each inside its own pose block.
        for (ModelPart leg : new ModelPart[]{model.f_102813_, model.f_102814_}) { pose.m_85836_(); leg.m_104299_(pose); draw(boot,pose,buffers,light,"brown_wool"); pose.m_85849_(); }
    }
}
