/*
 * Listens for Forge's missing-mappings event on the item registry and tells Forge to ignore saved
 * tojisurvival entries whose key's m_135815_ is toji_shirt or toji_trousers.
 */
package nl.dorranor.toji.origins;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class LegacyClothing {
    @SubscribeEvent
    public static void missing(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<Item> mapping : event.getMappings(ForgeRegistries.Keys.ITEMS, "tojisurvival")) {
            // Any other missing key gets no action here, so Forge's default handling still applies
            // to it.
            if (mapping.getKey().m_135815_().equals("toji_shirt") || mapping.getKey().m_135815_().equals("toji_trousers")) mapping.ignore();
        }
    }
}
