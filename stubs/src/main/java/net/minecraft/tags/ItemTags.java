// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Tags of the game that the mod checks, each named by its field unless the caller names it. */
public class ItemTags {
    public static final TagKey<Item> f_13166_ = create("f_13166_");
    public static final TagKey<Item> f_13167_ = create("f_13167_");
    public static final TagKey<Item> f_13182_ = create("f_13182_");

    public static TagKey<Item> create(ResourceLocation id) {
        return TagKey.m_203882_(Registries.f_256913_, id);
    }

    private static TagKey<Item> create(String name) {
        return create(new ResourceLocation("minecraft", name));
    }
}
