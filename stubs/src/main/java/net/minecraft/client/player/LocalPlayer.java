// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.GameType;

/** The client's own player, with its movement input. */
public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new Input();

    /** The game mode the server last sent this client (its game event packet). */
    public GameType gameMode = GameType.SURVIVAL;

    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    @Override
    public boolean m_7500_() {
        return gameMode == GameType.CREATIVE;
    }
}
