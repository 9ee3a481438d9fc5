// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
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

    /** A provider made from the type's sprites, the textures its particles/<id>.json lists. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, Function<SpriteSet, ParticleProvider<T>> registration) {
        ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(type);
        String path = "assets/" + id.m_135827_() + "/particles/" + id.m_135815_() + ".json";
        List<TextureAtlasSprite> frames = new ArrayList<>();
        try (InputStream in = ParticleEngine.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing particle definition " + path + " for " + id);
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            json.getAsJsonArray("textures").forEach(t -> frames.add(new TextureAtlasSprite(t.getAsString(), 0F, 0F, 1F, 1F)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (frames.isEmpty()) throw new IllegalStateException("No textures in " + path);
        // The frame for an age: the list spread evenly over the particle's lifetime.
        SpriteSet sprites = (age, lifetime) -> frames.get(lifetime <= 0 ? 0 : Math.min(frames.size() - 1, age * (frames.size() - 1) / lifetime));
        register(type, registration.apply(sprites));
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
