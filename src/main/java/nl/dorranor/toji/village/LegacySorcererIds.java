/*
 * Handles Forge's missing-mappings event for the tojisurvival namespace, pointing entity-type and
 * item ids saved under old guard names at the current sorcerer entries from TojiContent. Entity
 * types and items are looked up in separate registries, so each gets its own loop.
 */
package nl.dorranor.toji.village;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

import nl.dorranor.toji.TojiContent;

/**
 * The annotation registers the static remap handler on the event bus, and the private constructor
 * keeps the class from being instantiated.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class LegacySorcererIds {
    private LegacySorcererIds() {
    }

    @SubscribeEvent
    public static void remap(MissingMappingsEvent event) {
        for (var mapping : event.getMappings(ForgeRegistries.Keys.ENTITY_TYPES, "tojisurvival")) {
            // Keys that match no case get no remap call and are left to Forge's default handling
            // for missing ids.
            switch (mapping.getKey().m_135815_()) {
                case "village_guard" -> mapping.remap(TojiContent.JUJUTSU_SORCERER.get());
                case "meidenlife_guard" -> mapping.remap(TojiContent.MEIDENLIFE_SORCERER.get());
                case "guard_horse" -> mapping.remap(TojiContent.SORCERER_HORSE.get());
                case "guard_beam" -> mapping.remap(TojiContent.SORCERER_BEAM.get());
            }
        }
        // Only the two guard spawn eggs have replacements.
        for (var mapping : event.getMappings(ForgeRegistries.Keys.ITEMS, "tojisurvival")) {
            switch (mapping.getKey().m_135815_()) {
                case "village_guard_spawn_egg" -> mapping.remap(TojiContent.JUJUTSU_SORCERER_SPAWN_EGG.get());
                case "meidenlife_guard_spawn_egg" -> mapping.remap(TojiContent.MEIDENLIFE_SORCERER_SPAWN_EGG.get());
            }
        }
    }
}
