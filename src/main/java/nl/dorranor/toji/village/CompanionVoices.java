/*
 * Registers five sound events for each companion name under the tojisurvival namespace through one
 * deferred register, and groups them into one Voice record per companion. Each id is built as
 * companion.<name>.<action>, for example companion.roxxy.hurt, and the same string serves as both
 * the registry name and the sound's location path. register must be given a bus for these entries
 * to be attached.
 */
package nl.dorranor.toji.village;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Sound events for each companion's voice lines. */
public final class CompanionVoices {
    /**
     * Declared before the Voice fields because their initialisers call sound, which needs this
     * register to exist already.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "tojisurvival");

    public static final Voice ROXXY = voice("roxxy");
    public static final Voice LIZZY = voice("lizzy");
    public static final Voice ELOWEN = voice("elowen");

    public record Voice(RegistryObject<SoundEvent> ambient, RegistryObject<SoundEvent> hurt,
                        RegistryObject<SoundEvent> death, RegistryObject<SoundEvent> react,
                        RegistryObject<SoundEvent> attack) {}

    private static Voice voice(String name) {
        return new Voice(sound(name, "ambient"), sound(name, "hurt"),
                sound(name, "death"), sound(name, "react"), sound(name, "attack"));
    }

    private static RegistryObject<SoundEvent> sound(String name, String action) {
        String id = "companion." + name + "." + action;
        return SOUNDS.register(id, () -> SoundEvent.m_262824_(new ResourceLocation("tojisurvival", id)));
    }

    public static void register(IEventBus bus) { SOUNDS.register(bus); }

    private CompanionVoices() {}
}
