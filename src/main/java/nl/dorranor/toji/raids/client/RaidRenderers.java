/*
 * Registers client renderers for two mod entity types when the renderer registration event fires
 * on the mod bus. The curse user gets a private mob renderer built on an illager model with a
 * fixed texture. The small curse gets an anonymous subclass of the vanilla vex renderer whose
 * texture override points at the mod's own image.
 */
package nl.dorranor.toji.raids.client;

import net.minecraft.client.model.IllagerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.VexRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Vex;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.raids.CurseUser;

/** Client renderers for the two society raid mobs. */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RaidRenderers {

  @SubscribeEvent
  public static void register(EntityRenderersEvent.RegisterRenderers event) {
    // The constructor reference acts as the provider the event calls with a renderer context to
    // build the renderer.
    event.registerEntityRenderer((EntityType) TojiContent.CURSE_USER.get(), CurseRenderer::new);
    // The Small Curse reuses the vanilla vex renderer with its own texture.
    event.registerEntityRenderer((EntityType) TojiContent.SMALL_CURSE.get(), context -> new VexRenderer(context) {
      // This override swaps only the texture, so model, animation and everything else come from
      // the vanilla vex renderer.
      @Override
      public ResourceLocation m_5478_(Vex entity) {
        return new ResourceLocation("tojisurvival", "textures/entity/small_curse.png");
      }
    });
  }

  private static final class CurseRenderer extends MobRenderer<CurseUser, IllagerModel<CurseUser>> {
    CurseRenderer(EntityRendererProvider.Context context) {
      // The 0.5F is the shadow radius passed to MobRenderer. The model is baked from the layer the
      // context supplies.
      super(context, new IllagerModel<>(context.m_174023_(ModelLayers.f_171146_)), 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(CurseUser entity) {
      // A new ResourceLocation is created on every call. The path resolves inside the tojisurvival
      // namespace.
      return new ResourceLocation("tojisurvival", "textures/entity/curse_user.png");
    }
  }
}
