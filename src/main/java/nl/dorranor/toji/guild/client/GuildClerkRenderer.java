/*
 * Draws the barmaid, innkeeper and guild clerk entities with one humanoid renderer, one texture
 * and a custom model layer that is registered on the client mod bus. The layer's mesh gives the
 * head and hat no cubes and rebuilds both arms as 3-wide boxes. The renderer adds two extra render
 * layers on top. Each frame the model's animation setup hides the body and limbs, then gives the
 * arms a fixed pose that depends on which of the three entity classes is being drawn.
 */
package nl.dorranor.toji.guild.client;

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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.guild.Barmaid;
import nl.dorranor.toji.guild.GuildClerk;
import nl.dorranor.toji.guild.Innkeeper;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GuildClerkRenderer extends MobRenderer<GuildClerk, GuildClerkRenderer.Model> {
    private static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("tojisurvival", "guild_clerk"), "main");
    /**
     * The model is baked from LAYER, so layer() must have registered that definition for the bake
     * to find it. The 0.4 is the shadow radius, and the two added layers draw on top of the mostly
     * hidden base model.
     */
    public GuildClerkRenderer(EntityRendererProvider.Context context) { super(context, new Model(context.m_174023_(LAYER)), .4F); m_115326_(new ReceptionistModelLayer(this)); m_115326_(new StaffModelLayer(this)); }
    /**
     * Every entity type sent to this renderer uses the same texture, whatever its class.
     */
    @Override public ResourceLocation m_5478_(GuildClerk entity) { return new ResourceLocation("tojisurvival","textures/entity/isa.png"); }

    /**
     * All three entity types share one constructor; the instanceof checks in Model are what tell
     * them apart.
     */
    @SubscribeEvent public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TojiContent.BARMAID.get(), GuildClerkRenderer::new);
        event.registerEntityRenderer(TojiContent.INNKEEPER.get(), GuildClerkRenderer::new);
        event.registerEntityRenderer(TojiContent.GUILD_CLERK.get(), GuildClerkRenderer::new);
    }
    @SubscribeEvent public static void layer(EntityRenderersEvent.RegisterLayerDefinitions event) { event.registerLayerDefinition(LAYER, Model::layer); }

    public static final class Model extends HumanoidModel<GuildClerk> {
        Model(ModelPart p) { super(p); }
        static LayerDefinition layer() {
            // Starts from the stock humanoid mesh with no cube deformation and no vertical offset,
            // then overwrites the parts below.
            MeshDefinition m = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0);
            PartDefinition r = m.m_171576_();
  // An empty cube list here means the head and hat draw nothing while still existing as parts that
  // the humanoid model expects.
  r.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
  r.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
            r.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40,16).m_171481_(-2f,-2f,-2f,3f,12f,4f), PartPose.m_171419_(-5f,2f,0f));
  // Same 3x12x4 box as the right arm, but mirrored and offset to start at x -1, so the two arms
  // sit symmetrically about the body.
  r.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40,16).m_171480_().m_171481_(-1f,-2f,-2f,3f,12f,4f), PartPose.m_171419_(5f,2f,0f));
            return LayerDefinition.m_171565_(m, 64, 64);
        }
        @Override public void m_6973_(GuildClerk e, float s, float a, float t, float y, float x) {
            // Limb swing and amount are forced to 0 so the walk cycle never moves the limbs, while
            // age and head yaw/pitch still drive the head.
            super.m_6973_(e,0,0,t,y,x);
            var body=f_102810_;
            var rightArm=f_102811_;
            var leftArm=f_102812_;
            var rightLeg=f_102813_;
            // skip drawing the body and limbs, hide the hat
            f_102814_.f_233556_=true;rightLeg.f_233556_=true;leftArm.f_233556_=true;rightArm.f_233556_=true; body.f_233556_=true; f_102809_.f_104207_=false;
            // Barmaid arms get fixed rotations in radians, and her head turn is clamped to yaw
            // -0.55..0.55 and pitch -0.3..0.35. Innkeeper arms bob by sin(t*0.05)*0.015: at t=0
            // both sit at -0.5, and the full cycle takes about 126 ticks.
            if(e instanceof Barmaid){rightArm.m_171327_(-.8F,0,.1F);leftArm.m_171327_(-.06F,0,-.1F);f_102808_.f_104204_=Mth.m_14036_(f_102808_.f_104204_,-.55F,.55F);f_102808_.f_104203_=Mth.m_14036_(f_102808_.f_104203_,-.3F,.35F);}
            else if(e instanceof Innkeeper){float wave=Mth.m_14031_(t*.05F)*.015F;rightArm.m_171327_(-.5F+wave,0,-.3F);leftArm.m_171327_(-.5F+wave,0,.3F);}
            else {
                // Only the x rotation is reset; y and z keep whatever the superclass setup left.
                leftArm.f_104203_=rightArm.f_104203_=0;
            }
        }
    }
}
