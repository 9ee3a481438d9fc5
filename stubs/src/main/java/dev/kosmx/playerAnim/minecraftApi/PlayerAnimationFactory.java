// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.LinkedHashMap;
import java.util.Map;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** Makes each player's animation layers from the factories registered by id. */
public interface PlayerAnimationFactory {
    IAnimation invoke(AbstractClientPlayer player);

    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    final class FactoryHolder {
        private final Map<ResourceLocation, PlayerAnimationFactory> factories = new LinkedHashMap<>();

        public void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
            factories.put(id, factory);
        }

        Map<ResourceLocation, IAnimation> create(AbstractClientPlayer player) {
            Map<ResourceLocation, IAnimation> layers = new LinkedHashMap<>();
            factories.forEach((id, factory) -> layers.put(id, factory.invoke(player)));
            return layers;
        }
    }
}
