// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.common;

public class ForgeConfigSpec {
    public static class BooleanValue {
    }
    public static class Builder {
    }
    public static class DoubleValue {
    }
    public static class EnumValue<T> {
    }
    public static class IntValue {
    }
}
