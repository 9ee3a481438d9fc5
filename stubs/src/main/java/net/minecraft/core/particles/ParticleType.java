// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    /** getOverrideLimiter */
    public boolean m_123742_() { return overrideLimiter; }

    @Override
    public String toString() {
        ResourceLocation id = Registry.of(Registries.PARTICLE_TYPE).m_7981_(this);
        return id != null ? id.toString() : super.toString();
    }
}
