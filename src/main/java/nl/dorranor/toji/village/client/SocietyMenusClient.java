package nl.dorranor.toji.village.client;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import nl.dorranor.toji.TojiContent;

/** Registers the client screen for the Isa inventory menu during client setup. */
@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SocietyMenusClient {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Forge runs client setup handlers in parallel, so the screen registration is queued to
        // run on the main thread.
        event.enqueueWork(() -> MenuScreens.m_96206_(TojiContent.ISA_INVENTORY.get(),
                (menu, inv, title) -> new IsaInventoryScreen(
                        menu, inv, title)));
    }
}
