// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.CatVariant;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/** The registries fixed at start (the shared ones of Registry.of): filled by the registry events. */
public class BuiltInRegistries {
    public static final Registry<Block> f_256975_ = Registry.of(Registries.f_256747_);
    public static final Registry<Fluid> f_257020_ = Registry.of(Registries.FLUID);
    public static final Registry<EntityType<?>> f_256780_ = Registry.of(Registries.f_256939_);
    public static final Registry<CatVariant> f_256754_ = Registry.of(Registries.CAT_VARIANT);
}
