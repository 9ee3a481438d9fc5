// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.Map;
import java.util.WeakHashMap;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** Each player's animation layers, made on first use from the registered factories. */
public class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, PlayerAssociatedAnimationData> DATA = new WeakHashMap<>();

    public static PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
        return DATA.computeIfAbsent(player,
                p -> new PlayerAssociatedAnimationData(PlayerAnimationFactory.ANIMATION_DATA_FACTORY.create(p)));
    }

    public static final class PlayerAssociatedAnimationData {
        private final Map<ResourceLocation, IAnimation> layers;

        PlayerAssociatedAnimationData(Map<ResourceLocation, IAnimation> layers) {
            this.layers = layers;
        }

        public IAnimation get(ResourceLocation id) {
            return layers.get(id);
        }
    }
}
