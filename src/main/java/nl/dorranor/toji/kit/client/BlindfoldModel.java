/*
 * Supplies the blindfold's humanoid model and registers its layer definition on the client MOD
 * bus. The layer starts from the HumanoidModel.m_170681_ mesh and redefines two of its parts by
 * name, which replaces the default versions.
 */
package nl.dorranor.toji.kit.client;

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

@Mod.EventBusSubscriber(modid = "tojisurvival", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BlindfoldModel extends HumanoidModel<LivingEntity> {
	public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("tojisurvival", "blindfold"), "main");

	public BlindfoldModel(ModelPart root) {
		super(root);
	}

	@SubscribeEvent
	public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
		event.registerLayerDefinition(LAYER, () -> {
			MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0);
			// Head becomes one 8x8x8 cube from (-4,-8,-4), inflated by 0.27 so it sits just
			// outside a normal head, with texture offset 0,0.
			mesh.m_171576_().m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0)
				.m_171488_(-4, -8, -4, 8, 8, 8, new CubeDeformation(0.27F)), PartPose.f_171404_);
			// Hat is redefined with no cubes, so it draws nothing.
			mesh.m_171576_().m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
			// The texture size is 64x32.
			return LayerDefinition.m_171565_(mesh, 64, 32);
		});
	}
}
