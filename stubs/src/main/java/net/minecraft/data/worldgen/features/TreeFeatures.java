// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.data.worldgen.features;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** Keys of the game's tree features that the mod places, each named by its field. */
public class TreeFeatures {
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195112_ = key("f_195112_");
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195123_ = key("f_195123_");
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195124_ = key("f_195124_");
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195125_ = key("f_195125_");
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195127_ = key("f_195127_");
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195128_ = key("f_195128_");
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195129_ = key("f_195129_");
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195130_ = key("f_195130_");
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195131_ = key("f_195131_");
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195132_ = key("f_195132_");
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195133_ = key("f_195133_");
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195134_ = key("f_195134_");
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195135_ = key("f_195135_");
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_195138_ = key("f_195138_");
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_271469_ = key("f_271469_");
    public static final ResourceKey<ConfiguredFeature<?, ?>> f_271485_ = key("f_271485_");

    private static ResourceKey<ConfiguredFeature<?, ?>> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256911_, new ResourceLocation("minecraft", name));
    }
}
