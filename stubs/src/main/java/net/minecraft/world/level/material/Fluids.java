// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Fluids {
    public static final Fluid EMPTY = register(new Fluid("empty"));
    public static final Fluid WATER = register(new Fluid("water"));
    public static final Fluid LAVA = register(new Fluid("lava"));

    private static Fluid register(Fluid fluid) {
        BuiltInRegistries.f_257020_.register(new ResourceLocation(fluid.toString()), fluid);
        return fluid;
    }
}
