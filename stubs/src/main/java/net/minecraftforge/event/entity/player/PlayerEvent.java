// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.event.entity.player;

public class PlayerEvent {
    public static class BreakSpeed {
    }
    public static class Clone {
    }
    public static class PlayerChangedDimensionEvent {
    }
    public static class PlayerLoggedInEvent {
    }
    public static class PlayerLoggedOutEvent {
    }
    public static class PlayerRespawnEvent {
    }
    public static class StartTracking {
    }
}
