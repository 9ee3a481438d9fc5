// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

/** The client's side of game actions; container button clicks are queued for the server. */
public class MultiPlayerGameMode {
    private final List<int[]> buttonClicks = new ArrayList<>();
    private int carried = -1;
    private final List<int[]> slotClicks = new ArrayList<>();

    public void m_105208_(int containerId, int buttonId) {
        buttonClicks.add(new int[] {containerId, buttonId});
    }

    /** A click on a menu slot: done on the client's menu at once, and queued for the server's. */
    public void m_171799_(int containerId, int slotId, int button, net.minecraft.world.inventory.ClickType type,
            net.minecraft.world.entity.player.Player player) {
        if (player.f_36096_.f_38840_ == containerId) player.f_36096_.clicked(slotId, button, type, player);
        slotClicks.add(new int[] {containerId, slotId, button, type.ordinal()});
    }

    /** The slot clicks sent since the last call, as {container id, slot id, button, click type}. */
    public List<int[]> takeSlotClicks() {
        List<int[]> out = new ArrayList<>(slotClicks);
        slotClicks.clear();
        return out;
    }

    /** The clicks sent since the last call, as {container id, button id}. */
    public List<int[]> takeButtonClicks() {
        List<int[]> out = new ArrayList<>(buttonClicks);
        buttonClicks.clear();
        return out;
    }

    /** attack: the client's player hits its copy of the target, and the attack packet has the server's player hit the target. */
    public void m_105223_(net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.Entity target) {
        player.m_5706_(target);
        net.minecraft.client.Minecraft.m_91087_().getConnection().sendAttack(target.m_19879_());
    }

    /** The held hotbar slot the client chose reaches the server with the next action. */
    public void selectSlot(int slot) {
        carried = slot;
    }

    /** The hotbar slot chosen since the last call, or -1. */
    public int takeCarriedSlot() {
        int slot = carried;
        carried = -1;
        return slot;
    }
}
