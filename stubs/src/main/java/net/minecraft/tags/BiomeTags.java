// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/** Tags of the game that the mod checks, each named by its field unless the caller names it. */
public class BiomeTags {
    public static final TagKey<Biome> f_207602_ = create("f_207602_");
    public static final TagKey<Biome> f_207603_ = create("f_207603_");
    public static final TagKey<Biome> f_207604_ = create("f_207604_");
    public static final TagKey<Biome> f_207605_ = create("f_207605_");
    public static final TagKey<Biome> f_207606_ = create("f_207606_");

    public static TagKey<Biome> create(ResourceLocation id) {
        return TagKey.m_203882_(Registries.f_256952_, id);
    }

    private static TagKey<Biome> create(String name) {
        return create(new ResourceLocation("minecraft", name));
    }
}
