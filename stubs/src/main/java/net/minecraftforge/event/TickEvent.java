// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.event;

public class TickEvent {
    public static class ClientTickEvent {
    }
    public static class LevelTickEvent {
    }
    public static class Phase {
    }
    public static class PlayerTickEvent {
    }
    public static class ServerTickEvent {
    }
}
