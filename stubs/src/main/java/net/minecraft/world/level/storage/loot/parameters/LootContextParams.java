// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LootContextParams {
    /** THIS_ENTITY */
    public static final LootContextParam<Entity> f_81455_ = create("this_entity");
    /** BLOCK_ENTITY */
    public static final LootContextParam<BlockEntity> f_81462_ = create("block_entity");

    private static <T> LootContextParam<T> create(String name) {
        return new LootContextParam<>(new ResourceLocation("minecraft", name));
    }
}
