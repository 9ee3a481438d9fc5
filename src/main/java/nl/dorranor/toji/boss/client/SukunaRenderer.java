/*
 * Builds the boss renderer around SukunaModel, adding three layers in order: vessel arms, a face
 * drawn at f_102808_, and tattoos. Entity renderers and the vessel arms layer definition are
 * registered through two mod event bus handlers. While the death countdown runs, the default body
 * rotation is replaced by a custom fall.
 */
package nl.dorranor.toji.boss.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.boss.SukunaBoss;
import nl.dorranor.toji.village.client.JujutsuSorcererRenderer;
import nl.dorranor.toji.village.client.NpcFace;

/**
 * Renders Sukuna with the sorcerer skin, the vessel arms, an NPC face on the
 * head and the vessel tattoos.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SukunaRenderer extends MobRenderer<SukunaBoss, SukunaModel> {
    private static final ResourceLocation SKIN =
            new ResourceLocation("tojisurvival", "textures/entity/jujutsu_sorcerer.png");

    public SukunaRenderer(EntityRendererProvider.Context ctx) {
        // The model is baked from JujutsuSorcererRenderer.LAYER, and 0.5 is the shadow radius.
        super(ctx, new SukunaModel(ctx.m_174023_(JujutsuSorcererRenderer.LAYER)), 0.5F);
        m_115326_(new VesselArmsLayer<>(this, ctx.m_174027_()));
        m_115326_(new RenderLayer<SukunaBoss, SukunaModel>(this) {
            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, SukunaBoss sukuna,
                                float limbSwing, float limbSwingAmount, float partialTick,
                                float ageInTicks, float netHeadYaw, float headPitch) {
                // When m_20145_() is true, the face is skipped entirely.
                if (sukuna.m_20145_()) {
                    return;
                }
                // The push and the matching pop keep the transform from f_102808_ from leaking
                // into the tattoo layer added after this one.
                pose.m_85836_();
                m_117386_().f_102808_.m_104299_(pose); // follow the head
                NpcFace.draw(pose, buffer, light, sukuna.face(), -10.0F);
                pose.m_85849_();
            }
        });
        m_115326_(new VesselTattooLayer<>(this, VesselTattooLayer.SORCERER, VesselTattooLayer.NPC_FACE));
    }

    @Override
    public ResourceLocation m_5478_(SukunaBoss entity) {
        return SKIN;
    }

    /** Tips the body over while dying; otherwise the usual setup rotations. */
    @Override
    protected void m_7523_(SukunaBoss sukuna, PoseStack pose, float ageInTicks, float bodyYaw, float partialTick) {
        // Outside the death countdown, the parent's rotations are used unchanged.
        if (sukuna.f_20919_ <= 0) {
            super.m_7523_(sukuna, pose, ageInTicks, bodyYaw, partialTick);
            return;
        }
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        // falls over between death ticks 25 and 39
        float t = Mth.m_14036_((sukuna.f_20919_ + partialTick - 25.0F) / 14.0F, 0.0F, 1.0F);
        pose.m_252781_(Axis.f_252529_.m_252977_(-t * t * 85.0F));
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // The raw cast lets the registered type be passed without its generic parameter.
        event.registerEntityRenderer((EntityType) TojiContent.SUKUNA.get(), SukunaRenderer::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(VesselArms.LAYER, VesselArms::layer);
    }
}
