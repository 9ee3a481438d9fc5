// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** A coloured dust particle of a given scale. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        this.scale = Math.max(0.01f, Math.min(4f, scale));
    }

    /** getColor */
    public Vector3f m_252837_() { return color; }

    /** getScale */
    public float m_175813_() { return scale; }

    @Override
    public ParticleType<DustParticleOptions> m_6012_() { return ParticleTypes.DUST; }

    @Override
    public String toString() { return "dust " + color.x + " " + color.y + " " + color.z + " " + scale; }
}
