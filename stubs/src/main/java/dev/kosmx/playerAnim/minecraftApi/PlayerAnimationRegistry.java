// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package dev.kosmx.playerAnim.minecraftApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import net.minecraft.resources.ResourceLocation;

/**
 * The player animations by id, read on first use from assets/&lt;ns&gt;/player_animation/&lt;path&gt;.json
 * (its "emote" object gives the end tick and whether it loops). A missing file gives null.
 */
public class PlayerAnimationRegistry {
    private static final Map<ResourceLocation, Optional<KeyframeAnimation>> ANIMATIONS = new HashMap<>();

    public static KeyframeAnimation getAnimation(ResourceLocation id) {
        return ANIMATIONS.computeIfAbsent(id, PlayerAnimationRegistry::load).orElse(null);
    }

    private static Optional<KeyframeAnimation> load(ResourceLocation id) {
        String path = "assets/" + id.m_135827_() + "/player_animation/" + id.m_135815_() + ".json";
        try (InputStream in = PlayerAnimationRegistry.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject emote = json.has("emote") ? json.getAsJsonObject("emote") : new JsonObject();
            int end = emote.has("endTick") ? emote.get("endTick").getAsInt() : 0;
            boolean loop = emote.has("isLoop") && emote.get("isLoop").getAsBoolean();
            String name = json.has("name") ? json.get("name").getAsString() : id.toString();
            return Optional.of(new KeyframeAnimation(name, end, loop));
        } catch (IOException e) {
            throw new UncheckedIOException(path, e);
        }
    }
}
