// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package software.bernie.geckolib.core.object;

/** An ARGB colour. */
public record Color(int argbInt) {
    public static Color ofRGBA(float r, float g, float b, float a) {
        return new Color(Math.round(a * 255) << 24 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8
                | Math.round(b * 255));
    }
}
