// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

/** The client's side of game actions; container button clicks are queued for the server. */
public class MultiPlayerGameMode {
    private final List<int[]> buttonClicks = new ArrayList<>();

    public void m_105208_(int containerId, int buttonId) {
        buttonClicks.add(new int[] {containerId, buttonId});
    }

    /** The clicks sent since the last call, as {container id, button id}. */
    public List<int[]> takeButtonClicks() {
        List<int[]> out = new ArrayList<>(buttonClicks);
        buttonClicks.clear();
        return out;
    }
}
