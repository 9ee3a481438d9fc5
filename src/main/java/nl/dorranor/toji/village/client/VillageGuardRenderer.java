/*
 * Renders village guards and their Meidenlife variant with a humanoid model baked from LAYER. On
 * the client mod bus it also registers renderers for both guard types, the guard horse and the
 * guard beam, plus the layer definition. The constructor looks up LAYER, so it depends on layer
 * having registered GuardModel::layer under that same location. GuardModel redefines the head and,
 * in m_6973_, hides f_102809_, shows the bow only on Meidenlife guards and sets part rotations by
 * the guard's castPose.
 */
package nl.dorranor.toji.village.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.meidenlife.client.PegasusHorseRenderer;
import nl.dorranor.toji.village.MeidenlifeGuard;
import nl.dorranor.toji.village.VillageGuard;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VillageGuardRenderer extends MobRenderer<VillageGuard, VillageGuardRenderer.GuardModel> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("tojisurvival", "village_guard"), "main");

    public VillageGuardRenderer(EntityRendererProvider.Context context) {
        // Shadow radius is 0.45, and ItemInHandLayer is added so held items are drawn on the
        // model.
        super(context, new GuardModel(context.m_174023_(LAYER)), 0.45F);
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public ResourceLocation m_5478_(VillageGuard guard) {
        // The texture follows the runtime class: any MeidenlifeGuard gets its own file, and every
        // other VillageGuard gets the shared one. Both files must fit the 64 by 64 layout set in
        // layer().
        return new ResourceLocation("tojisurvival", guard instanceof MeidenlifeGuard
                ? "textures/entity/meidenlife_guard.png"
                : "textures/entity/village_guard.png");
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // Each call to VillageGuardRenderer::new makes its own renderer, so the two guard types
        // get separate GuardModel objects; the horse and beam use their own renderer classes.
        event.registerEntityRenderer(TojiContent.VILLAGE_GUARD.get(), VillageGuardRenderer::new);
        event.registerEntityRenderer(TojiContent.MEIDENLIFE_GUARD.get(), VillageGuardRenderer::new);
        event.registerEntityRenderer(TojiContent.GUARD_HORSE.get(), PegasusHorseRenderer::new);
        event.registerEntityRenderer(TojiContent.GUARD_BEAM.get(), GuardBeamRenderer::new);
    }

    @SubscribeEvent
    public static void layer(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, GuardModel::layer);
    }

    public static final class GuardModel extends HumanoidModel<VillageGuard> {
        GuardModel(ModelPart root) {
            super(root);
            // This part is hidden here and again after each super call in m_6973_, so it stays
            // hidden whatever that call assigns.
            this.f_102809_.f_104207_ = false;
        }

        public static LayerDefinition layer() {
            // Starts from the humanoid mesh, then adds a "head" under that same part name. Nose
            // and bow are children of this head, so they follow its rotation.
            MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
            PartDefinition root = mesh.m_171576_();
            // The head box is 8 wide, 10 tall and 8 deep, spanning y -10 to 0, with its texture at
            // (0, 32).
            PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_()
                            .m_171514_(0, 32)
                            .m_171481_(-4.0F, -10.0F, -4.0F, 8.0F, 10.0F, 8.0F),
                    PartPose.f_171404_);
            // The nose spans z -6 to -4, so it sticks 2 units out past the head's front face at z
            // -4.
            head.m_171599_("nose", CubeListBuilder.m_171558_()
                            .m_171514_(52, 0)
                            .m_171481_(-1.0F, -4.0F, -6.0F, 2.0F, 4.0F, 2.0F),
                    PartPose.f_171404_);
            // The bow sits just above the head top (y -10.8 to -9.3). It has loops at x 1 to 3 and
            // x 4 to 6, with a 1-wide knot at x 3 to 4 set 0.3 further forward.
            head.m_171599_("bow", CubeListBuilder.m_171558_()
                            .m_171514_(48, 40)
                            .m_171481_(1.0F, -10.8F, -3.0F, 2.0F, 1.5F, 1.0F)
                            .m_171481_(4.0F, -10.8F, -3.0F, 2.0F, 1.5F, 1.0F)
                            .m_171481_(3.0F, -10.5F, -3.3F, 1.0F, 1.0F, 1.5F),
                    PartPose.f_171404_);
            return LayerDefinition.m_171565_(mesh, 64, 64);
        }

        @Override
        public void m_6973_(VillageGuard guard,
                            float walkPosition,
                            float walkSpeed,
                            float ageInTicks,
                            float netHeadYaw,
                            float headPitch) {
            super.m_6973_(guard, walkPosition, walkSpeed, ageInTicks, netHeadYaw, headPitch);
            this.f_102809_.f_104207_ = false;
            // Bow visibility is decided on every call from the guard's class.
            this.f_102808_.m_171324_("bow").f_104207_ = guard instanceof MeidenlifeGuard;
            // castPose holds a single value, so at most one of the pose 1, 2 and 3 blocks changes
            // rotations; any other value only reaches the else below.
            if (guard.castPose() == 1) {
                this.f_102811_.f_104203_ = -1.35F;
                this.f_102812_.f_104203_ = -0.2F;
                this.f_102811_.f_104205_ = -0.12F;
            }
            // For every pose but 2, the else sets f_102813_.f_104201_ back to 12.0 and
            // f_102810_.f_104203_ back to 0.0. Without it, this model, shared by all guards of one
            // type, would keep pose 2's 9.0 and 0.12.
            if (guard.castPose() == 2) {
                this.f_102813_.f_104203_ = -0.75F;
                this.f_102813_.f_104201_ = 9.0F;
                this.f_102810_.f_104203_ = 0.12F;
            } else {
                this.f_102813_.f_104201_ = 12.0F;
                this.f_102810_.f_104203_ = 0.0F;
            }
            if (guard.castPose() == 3) {
                this.f_102811_.f_104203_ = -1.1F;
                this.f_102811_.f_104204_ = -0.2F;
                this.f_102812_.f_104203_ = -0.4F;
            }
        }
    }
}
