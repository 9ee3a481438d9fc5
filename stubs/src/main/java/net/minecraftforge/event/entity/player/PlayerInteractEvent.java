// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent {
    public static class EntityInteract {
    }
    public static class EntityInteractSpecific {
    }
    public static class RightClickBlock {
    }
    public static class RightClickItem {
    }
}
