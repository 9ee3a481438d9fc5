/*
 * Client-only humanoid armor model whose only geometry is one box on the head part. The class sits
 * on the mod event bus and registers a layer definition under LAYER, which the game bakes.
 * CrownItem later looks up that baked root by LAYER to construct this model. The other humanoid
 * parts keep whatever the base mesh gives them.
 */
package nl.dorranor.toji.abilities.human.rewards.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tojisurvival", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class CrownModel extends HumanoidModel<LivingEntity> {

    /**
     * CrownItem looks up the baked root with this exact key, so registration and lookup stay tied
     * to the one constant.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("tojisurvival", "crown"), "main");

    public CrownModel(ModelPart root) {
        super(root);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        e.registerLayerDefinition(LAYER, CrownModel::layer);
    }

    private static LayerDefinition layer() {
        // Starts from the mesh the base class provides, then overrides two of its children below.
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0);
        CubeListBuilder crown = CubeListBuilder.m_171558_()
                .m_171514_(0, 0)
                .m_171488_(-4, -9.5F, -4, 8, 4, 8, new CubeDeformation(0.35F));
        mesh.m_171576_().m_171599_("head", crown, PartPose.f_171404_);
        // Redefining "hat" with no cubes leaves the crown box on "head" as the model's only
        // geometry.
        mesh.m_171576_().m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // The texture size of 64 by 32 must match the crown_layer_1 image used by CrownItem.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }
}
