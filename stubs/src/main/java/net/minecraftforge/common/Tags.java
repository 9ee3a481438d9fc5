// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.common;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;

/** Forge's shared tags; their members load from the data packs like any tag. */
public class Tags {
    private static <T> TagKey<T> forge(ResourceKey<? extends Registry<T>> registry, String name) {
        return TagKey.m_203882_(registry, new ResourceLocation("forge", name));
    }

    public static class Items {
        public static final TagKey<Item> GLASS = forge(Registries.f_256913_, "glass");
    }

    public static class EntityTypes {
        public static final TagKey<EntityType<?>> BOSSES = forge(Registries.f_256939_, "bosses");
    }

    public static class Biomes {
        public static final TagKey<Biome> IS_SWAMP = forge(Registries.f_256952_, "is_swamp");
    }
}
