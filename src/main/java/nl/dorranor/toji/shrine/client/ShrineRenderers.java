/*
 * Hooks the shrine's client-side rendering into Forge's mod event bus, on the client only.
 * register maps six entity types from TojiContent to their renderer constructors. setup queues a
 * render-type assignment for the cursed flame block.
 */
package nl.dorranor.toji.shrine.client;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.cursed.client.DismantleRenderer;
import nl.dorranor.toji.abilities.cursed.client.FugaRenderer;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ShrineRenderers {
	private ShrineRenderers() {}

	@SubscribeEvent
	public static void register(final EntityRenderersEvent.RegisterRenderers event) {
		// Each registry entry is cast to the raw EntityType, so the compiler does not check that
		// the entity type matches the renderer constructor's entity type.
		event.registerEntityRenderer((EntityType) TojiContent.CURSED_RAVAGER.get(), CursedBruteRenderer::new);
		// The phantom and both spiders use the nested renderers in CursedCreatureRenderers, not
		// CursedSpiderRenderer.
		event.registerEntityRenderer((EntityType) TojiContent.CURSED_PHANTOM.get(),
				CursedCreatureRenderers.Phantom::new);
		event.registerEntityRenderer((EntityType) TojiContent.CURSED_SPIDER.get(),
				CursedCreatureRenderers.Spider::new);
		event.registerEntityRenderer(
				(EntityType) TojiContent.CURSED_CAVE_SPIDER.get(), CursedCreatureRenderers.CaveSpider::new);
		event.registerEntityRenderer((EntityType) TojiContent.FUGA.get(), FugaRenderer::new);
		event.registerEntityRenderer((EntityType) TojiContent.DISMANTLE.get(), DismantleRenderer::new);
	}

	@SubscribeEvent
	public static void setup(final FMLClientSetupEvent event) {
		// setRenderLayer goes through enqueueWork, so it runs on the main thread after the
		// parallel setup handlers rather than inside this handler.
		event.enqueueWork(() -> ItemBlockRenderTypes.setRenderLayer(
				TojiContent.CURSED_FLAME.get(), RenderType.m_110463_()));
	}
}
