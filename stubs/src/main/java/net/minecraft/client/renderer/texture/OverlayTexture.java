// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** No overlay: u 0 (no hurt tint), v 10 (no white flash), packed as u | v << 16. */
    public static final int f_118083_ = 10 << 16;
}
