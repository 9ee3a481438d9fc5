// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Creates particles through the providers registered per type, keeps the live ones and ticks them.
 * Every particle started is recorded, also those of types without a provider here.
 */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final List<String> started = new ArrayList<>();

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** Returns the new particle, or null when no provider is registered or the provider makes nothing. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(options.m_6012_());
        started.add(String.format(Locale.ROOT, "particle %s at %.2f %.2f %.2f", id != null ? id : options, x, y, z));
        ParticleProvider provider = providers.get(options.m_6012_());
        Minecraft mc = Minecraft.m_91087_();
        if (provider == null || mc == null || mc.f_91073_ == null) {
            return null;
        }
        Particle particle = provider.m_6966_(options, mc.f_91073_, x, y, z, xd, yd, zd);
        if (particle != null) {
            particles.add(particle);
        }
        return particle;
    }

    public List<Particle> particles() {
        return particles;
    }

    public List<String> started() {
        return started;
    }

    public void m_107388_() {
        for (Particle particle : new ArrayList<>(particles)) {
            particle.m_5989_();
        }
        particles.removeIf(p -> !p.m_107276_());
    }
}
