// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.material;

/** A map colour, known by its id. */
public class MapColor {
    public static final MapColor f_283927_ = new MapColor(1);
    public static final MapColor f_283919_ = new MapColor(2);
    public static final MapColor f_283832_ = new MapColor(3);
    public static final MapColor f_283762_ = new MapColor(4);
    public static final MapColor f_283825_ = new MapColor(5);
    public static final MapColor f_283757_ = new MapColor(6);
    public static final MapColor f_283811_ = new MapColor(7);

    public final int f_283805_;

    public MapColor(int id) {
        this.f_283805_ = id;
    }
}
