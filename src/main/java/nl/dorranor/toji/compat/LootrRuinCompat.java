/*
 * Looks up a LootR chest's saved container data by reflection, using the chest's tile id, its
 * level and its position. If data exists, it clears it and then calls m_77762_ on it as SavedData.
 * Any reflective failure is rethrown as an IllegalStateException that names the chest's position.
 */
package nl.dorranor.toji.compat;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Clears a single LootR chest's persisted inventory through reflection, so the
 * mod works without LootR on the classpath.
 */
public final class LootrRuinCompat {

    public static void clear(BlockEntity entity, ServerLevel world) {
        try {
            Class<?> contract = Class.forName("noobanidus.mods.lootr.api.blockentity.ILootBlockEntity");
            // The tile id returned here, together with the level and position, selects which
            // stored container getContainerData returns.
            UUID id = (UUID) contract.getMethod("getTileId").invoke(entity);
            Class<?> storage = Class.forName("noobanidus.mods.lootr.data.DataStorage");
            Object data = storage.getMethod("getContainerData", ServerLevel.class,
                    BlockPos.class, UUID.class)
                    .invoke(null, world, entity.m_58899_(), id);
            // A null result means LootR has no stored data for this chest, so there is nothing to
            // clear.
            if (data != null) {
                data.getClass().getMethod("clear").invoke(data);
                ((SavedData) data).m_77762_();
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot clear LootR inventories in the broken guild at "
                    + entity.m_58899_(), exception);
        }
    }

    private LootrRuinCompat() { }
}
