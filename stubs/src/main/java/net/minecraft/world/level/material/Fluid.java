// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final String name;
    private final FluidState source;

    public Fluid(String name) {
        this.name = name;
        this.source = new FluidState(this, true, name.equals("empty") ? 0 : 8);
    }

    public FluidState m_76145_() {
        return source;
    }

    public boolean m_205067_(TagKey<Fluid> tag) {
        return BuiltInRegistries.f_257020_.m_263177_(this).m_203656_(tag);
    }

    @Override
    public String toString() {
        return name;
    }
}
