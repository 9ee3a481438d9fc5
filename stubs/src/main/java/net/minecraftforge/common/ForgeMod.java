// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.common;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Forge's own registry entries. */
public class ForgeMod {
    private static final ResourceKey<Registry<Attribute>> ATTRIBUTE_KEY = ResourceKey.m_135788_(new ResourceLocation("attribute"));
    private static final ResourceKey<Registry<FluidType>> FLUID_TYPE_KEY = ResourceKey.m_135788_(new ResourceLocation("forge", "fluid_type"));
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ATTRIBUTE_KEY, "forge");
    private static final DeferredRegister<FluidType> FLUID_TYPES = DeferredRegister.create(FLUID_TYPE_KEY, "forge");

    public static final RegistryObject<Attribute> BLOCK_REACH = ATTRIBUTES.register("block_reach",
            () -> new RangedAttribute("forge.block_reach", 4.5D, 0.0D, 1024.0D).m_22084_(true));
    public static final RegistryObject<Attribute> ENTITY_REACH = ATTRIBUTES.register("entity_reach",
            () -> new RangedAttribute("forge.entity_reach", 3.0D, 0.0D, 1024.0D).m_22084_(true));
    public static final RegistryObject<FluidType> WATER_TYPE = FLUID_TYPES.register("water",
            () -> new FluidType("block.minecraft.water"));

    /** The loader adds Forge's entries to the registries, on the first mod bus. */
    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
        FLUID_TYPES.register(modBus);
    }
}
