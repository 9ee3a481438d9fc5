/*
 * Registers the mod's sound events in one deferred register under the mod id and plays them at a
 * server player's position. Each public field is a handle that resolves only after register(bus)
 * has attached the register to the mod event bus and registration has run. Calling get() on a
 * field before then fails, so play must only run after registration.
 */
package nl.dorranor.toji;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Ability cues and feedback sounds. */
public final class AbilitySounds {
    /**
     * Every field below registers through this one register. Static initializers run in
     * declaration order, so it must stay above them or sound() would see null.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, TojiSurvival.ID);

    public static final RegistryObject<SoundEvent> GIRL_SHOUT = sound("girl_shout");
    public static final RegistryObject<SoundEvent> TECHNIQUE_BLAST = sound("technique_blast");
    public static final RegistryObject<SoundEvent> MAX_PURPLE_BLAST = sound("max_purple_blast");
    public static final RegistryObject<SoundEvent> MAX_PURPLE_HISS = sound("max_purple_hiss");
    public static final RegistryObject<SoundEvent> GOJO_BLUE = sound("gojo_blue");
    public static final RegistryObject<SoundEvent> GOJO_RED = sound("gojo_red");
    public static final RegistryObject<SoundEvent> GOJO_INFINITY = sound("gojo_infinity");
    public static final RegistryObject<SoundEvent> GOJO_PURPLE = sound("gojo_purple");
    public static final RegistryObject<SoundEvent> GOJO_REVERSE = sound("gojo_reverse");
    public static final RegistryObject<SoundEvent> GOJO_VOID = sound("gojo_void");

    // Cursed Technique abilities
    public static final RegistryObject<SoundEvent> SUKUNA_DISMANTLE = sound("sukuna_dismantle");
    public static final RegistryObject<SoundEvent> SUKUNA_CHARGED_DISMANTLE =
            sound("sukuna_charged_dismantle");
    public static final RegistryObject<SoundEvent> SUKUNA_MAX_DISMANTLE =
            sound("sukuna_max_dismantle");
    public static final RegistryObject<SoundEvent> SUKUNA_DISMANTLE_HIT =
            sound("sukuna_dismantle_hit");

    /**
     * The Fuga and Malevolent Void entries skip sound() so each can pass its own range value (48,
     * 32, 96, 64) to the sound event factory. Each uses the same string as both the registry name
     * and the location path.
     */
    public static final RegistryObject<SoundEvent> FUGA_FLAME = SOUNDS.register("fuga_flame",
            () -> SoundEvent.m_262856_(new ResourceLocation(TojiSurvival.ID, "fuga_flame"), 48F));
    public static final RegistryObject<SoundEvent> FUGA_FLIGHT = SOUNDS.register("fuga_flight",
            () -> SoundEvent.m_262856_(new ResourceLocation(TojiSurvival.ID, "fuga_flight"), 32F));
    public static final RegistryObject<SoundEvent> FUGA_EXPLOSION = SOUNDS.register(
            "fuga_explosion",
            () -> SoundEvent.m_262856_(new ResourceLocation(TojiSurvival.ID, "fuga_explosion"), 96F));
    public static final RegistryObject<SoundEvent> MALEVOLENT_VOID_SLASH =
            SOUNDS.register("malevolent_void_slash", () -> SoundEvent.m_262856_(
                    new ResourceLocation(TojiSurvival.ID, "malevolent_void_slash"), 64F));

    // Combat feedback
    public static final RegistryObject<SoundEvent> WATER_STEP = sound("water_step");
    public static final RegistryObject<SoundEvent> PROPULSION = sound("propulsion");
    public static final RegistryObject<SoundEvent> PROPULSION_HIT = sound("propulsion_hit");
    public static final RegistryObject<SoundEvent> GROUND_POUND = sound("ground_pound");
    public static final RegistryObject<SoundEvent> GROUND_STOMP = sound("ground_stomp");
    public static final RegistryObject<SoundEvent> GRAPPLE_HIT = sound("grapple_hit");

    /**
     * Registers the name and builds the event lazily in the supplier, using the same string for
     * the registry name and the sound location, so "propulsion" becomes tojisurvival:propulsion.
     */
    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(
                new ResourceLocation(TojiSurvival.ID, name)));
    }

    /**
     * Attaches the deferred register to the mod event bus. It is called once from the mod
     * constructor, and no field here resolves before that.
     */
    public static void register(IEventBus bus) {
        SOUNDS.register(bus);
    }

    /**
     * Plays the sound at the player's feet in the PLAYERS category, passing volume and pitch
     * through unchanged. The null first argument excludes no player, so the caster hears it along
     * with players around him.
     */
    public static void play(ServerPlayer player, RegistryObject<SoundEvent> sound,
            float volume, float pitch) {
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                sound.get(), SoundSource.PLAYERS, volume, pitch);
    }
}
