/*
 * Handles Forge's missing-mappings event for this mod's namespace and points saved ids that no
 * longer exist at current entries. Ids are matched only by their path, and any missing id not
 * listed is left to Forge's default handling.
 */
package nl.dorranor.toji;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.MissingMappingsEvent;

// Worlds saved with the old "cleave" entity and sound ids would load with those entries missing.
// Remap the orphaned ids to their Dismantle counterparts.
@Mod.EventBusSubscriber(modid = TojiSurvival.ID)
public final class SlashRegistryMigration {
    @SubscribeEvent
    public static void missing(MissingMappingsEvent event) {
        // For the entity type registry, only the path "cleave" is remapped, onto the Dismantle
        // entity type.
        for (MissingMappingsEvent.Mapping<EntityType<?>> mapping :
                event.getMappings(Registries.f_256939_, TojiSurvival.ID)) {
            if (mapping.getKey().m_135815_().equals("cleave")) {
                mapping.remap(TojiContent.DISMANTLE.get());
            }
        }
        for (MissingMappingsEvent.Mapping<SoundEvent> mapping :
                event.getMappings(Registries.f_256840_, TojiSurvival.ID)) {
            // For the sound registry, each old cleave sound path maps to the Dismantle sound with
            // the same role. The empty default leaves every other id unhandled.
            switch (mapping.getKey().m_135815_()) {
                case "sukuna_cleave" -> mapping.remap(AbilitySounds.SUKUNA_DISMANTLE.get());
                case "sukuna_charged_cleave" -> mapping.remap(
                        AbilitySounds.SUKUNA_CHARGED_DISMANTLE.get());
                case "sukuna_max_cleave" -> mapping.remap(
                        AbilitySounds.SUKUNA_MAX_DISMANTLE.get());
                case "sukuna_cleave_hit" -> mapping.remap(AbilitySounds.SUKUNA_DISMANTLE_HIT.get());
                default -> {
                }
            }
        }
    }

    private SlashRegistryMigration() {
    }
}
