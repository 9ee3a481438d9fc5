// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/** Tags of the game that the mod checks, each named by its field unless the caller names it. */
public class FluidTags {
    public static final TagKey<Fluid> f_13131_ = create("water");

    public static TagKey<Fluid> create(ResourceLocation id) {
        return TagKey.m_203882_(Registries.FLUID, id);
    }

    private static TagKey<Fluid> create(String name) {
        return create(new ResourceLocation("minecraft", name));
    }
}
