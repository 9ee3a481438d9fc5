/*
 * Mod entry point. The constructor attaches each feature's registrations to the mod event bus,
 * registers the server config spec and the network, and defers the companion setup until common
 * setup.
 */
package nl.dorranor.toji;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import nl.dorranor.toji.combat.CeTechniques;
import nl.dorranor.toji.infusion.Infusions;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.PowerTraits;
import nl.dorranor.toji.rpg.RpgFeatures;
import nl.dorranor.toji.village.CompanionVoices;
import nl.dorranor.toji.village.IsaCompanion;
import nl.dorranor.toji.village.SocietyWorldgen;

@Mod(TojiSurvival.ID)
public final class TojiSurvival {
    /**
     * Namespace for every registry name, resource location and event subscriber in the mod.
     * Changing it would orphan every id already saved under it.
     */
    public static final String ID = "tojisurvival";

    public TojiSurvival() {
        SocietyWorldgen.register(FMLJavaModLoadingContext.get().getModEventBus());
        PowerTraits.register(FMLJavaModLoadingContext.get().getModEventBus());
        CeTechniques.register(FMLJavaModLoadingContext.get().getModEventBus());
        TojiContent.register(FMLJavaModLoadingContext.get().getModEventBus());
        AbilitySounds.register(FMLJavaModLoadingContext.get().getModEventBus());
        CompanionVoices.register(FMLJavaModLoadingContext.get().getModEventBus());
        // Registered as a SERVER config, so its values are not available while this constructor
        // runs.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, TojiConfig.SERVER_SPEC);
        TojiNetwork.register();
        Infusions.register(FMLJavaModLoadingContext.get().getModEventBus());
        RpgFeatures.register(FMLJavaModLoadingContext.get().getModEventBus());
        // enqueueWork runs IsaCompanion.register on the main thread after common setup, not during
        // construction.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(
                (FMLCommonSetupEvent e) -> e.enqueueWork(IsaCompanion::register));
    }
}
