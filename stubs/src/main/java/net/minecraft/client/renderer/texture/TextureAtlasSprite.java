// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer.texture;

/** One named region of a texture atlas, with its u/v bounds. */
public class TextureAtlasSprite {
    private final String name;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(String name, float u0, float v0, float u1, float v1) {
        this.name = name;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public float m_118409_() {
        return u0;
    }

    public float m_118410_() {
        return u1;
    }

    public float m_118411_() {
        return v0;
    }

    public float m_118412_() {
        return v1;
    }

    @Override
    public String toString() {
        return name;
    }
}
