// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees it, with its skin texture. */
public class AbstractClientPlayer extends Player {
    private ResourceLocation skin = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");

    public AbstractClientPlayer(ClientLevel level) {
        super(level);
    }

    public ResourceLocation m_108560_() {
        return skin;
    }

    /** getModelName: the skin's model, "slim" for a skin of the slim arms, else "default". */
    public String m_108564_() {
        return skin.m_135815_().contains("/slim/") ? "slim" : "default";
    }

    public void setSkin(ResourceLocation skin) {
        this.skin = skin;
    }
}
