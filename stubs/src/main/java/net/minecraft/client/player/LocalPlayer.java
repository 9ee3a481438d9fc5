// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

/** The client's own player, with its movement input. */
public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level) {
        super(level);
    }
}
