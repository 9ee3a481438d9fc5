// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus client event: each particle type gets the factory of its client particles. */
public class RegisterParticleProvidersEvent extends Event {
    private final Map<ParticleType<?>, Function<SpriteSet, ParticleProvider<?>>> providers;

    public RegisterParticleProvidersEvent(Map<ParticleType<?>, Function<SpriteSet, ParticleProvider<?>>> providers) {
        this.providers = providers;
    }

    /** The factory gets the type's sprites, loaded from its particle JSON; the client's particle engine keeps the provider. */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
            Function<SpriteSet, ParticleProvider<T>> registration) {
        providers.put(type, registration::apply);
        Minecraft.m_91087_().f_91061_.register(type, registration);
    }
}
