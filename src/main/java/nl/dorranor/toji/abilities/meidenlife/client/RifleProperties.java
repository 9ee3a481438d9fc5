/*
 * Registers two item-model properties for the rifle during client setup, queued through
 * enqueueWork so they run on the main thread. charge returns use ticks over 12, capped at 1, only
 * while this exact stack is in use, matching the HUD charge bar. heat returns the player's value
 * for the rifle at partial tick 0, and 0 for non-players.
 */
package nl.dorranor.toji.abilities.meidenlife.client;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import nl.dorranor.toji.TojiContent;

@Mod.EventBusSubscriber(modid = "tojisurvival", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RifleProperties {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // The identity check on the stack keeps a second rifle that is not in use at 0.
            ItemProperties.register(TojiContent.RIFLE_MACHELBAK.get(), new ResourceLocation("tojisurvival", "charge"),
                    (stack, level, entity, seed) -> entity != null && entity.m_6117_() &&
                            entity.m_21211_() == stack ? Math.min(1.0F, entity.m_21252_() / 12.0F) : 0.0F);
            ItemProperties.register(TojiContent.RIFLE_MACHELBAK.get(), new ResourceLocation("tojisurvival", "heat"),
                    (stack, level, entity, seed) -> entity instanceof Player player ?
                            player.m_36335_().m_41521_(stack.m_41720_(), 0.0F) : 0.0F);
        });
    }
}
