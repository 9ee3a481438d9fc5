// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A container whose contents may still be an unrolled loot table: the table rolls into it when a
 * player opens it (with that player as THIS_ENTITY) or its items are first read.
 */
public class RandomizableContainerBlockEntity extends BaseContainerBlockEntity implements net.minecraft.world.MenuProvider {
    protected ResourceLocation lootTable;
    protected long lootTableSeed;
    private final java.util.List<ItemStack> items;

    public RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this(type, pos, state, 27);
    }

    public RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = new java.util.ArrayList<>(java.util.Collections.nCopies(size, ItemStack.f_41583_));
    }

    public static void m_222766_(BlockGetter level, RandomSource random, BlockPos pos, ResourceLocation table) {
        if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity container) {
            container.m_59626_(table, random.m_188505_());
        }
    }

    public void m_59626_(ResourceLocation table, long seed) {
        this.lootTable = table;
        this.lootTableSeed = seed;
    }

    /** unpackLootTable */
    public void m_59640_(net.minecraft.world.entity.player.Player player) {
        // Only THIS_ENTITY is set here, while the game also passes the block's centre as ORIGIN
        // and the player's luck.
        if (lootTable == null || !(f_58857_ instanceof net.minecraft.server.level.ServerLevel level)) return;
        net.minecraft.world.level.storage.loot.LootTable table = net.minecraft.world.level.storage.loot.LootTable.get(lootTable);
        lootTable = null;
        net.minecraft.world.level.storage.loot.LootParams.Builder params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level);
        if (player != null) params.m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81455_, player);
        table.fill(this, params.build(), lootTableSeed);
    }

    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu m_7208_(int id, net.minecraft.world.entity.player.Inventory inventory,
            net.minecraft.world.entity.player.Player player) {
        m_59640_(player);
        // Always uses the 9x3 menu type and skips the lock check the game makes before opening.
        return new net.minecraft.world.inventory.ChestMenu(net.minecraft.world.inventory.MenuType.GENERIC_9x3, id, inventory, this, items.size() / 9);
    }

    @Override
    public net.minecraft.network.chat.Component m_5446_() {
        return m_7755_();
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        m_59640_(null);
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // Unlike the game, this does not unroll a pending loot table first, cap the stack size or
        // throw on a bad slot.
        if (slot >= 0 && slot < items.size()) items.set(slot, stack);
        m_6596_();
    }

    @Override
    public void m_6211_() {
        // A pending loot table stays, unlike the game, which unrolls it before clearing.
        java.util.Collections.fill(items, ItemStack.f_41583_);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        lootTable = tag.m_128441_("LootTable") ? new ResourceLocation(tag.m_128461_("LootTable")) : null;
        lootTableSeed = tag.m_128454_("LootTableSeed");
        java.util.Collections.fill(items, ItemStack.f_41583_);
        for (net.minecraft.nbt.Tag item : tag.m_128437_("Items", 10)) {
            net.minecraft.nbt.CompoundTag entry = (net.minecraft.nbt.CompoundTag) item;
            int slot = entry.m_128445_("Slot") & 255;
            if (slot < items.size()) items.set(slot, ItemStack.m_41712_(entry));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (lootTable != null) {
            tag.m_128359_("LootTable", lootTable.toString());
            if (lootTableSeed != 0L) tag.m_128356_("LootTableSeed", lootTableSeed);
            return;
        }
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128344_("Slot", (byte) i);
            list.add(items.get(i).m_41739_(entry));
        }
        tag.m_128365_("Items", list);
    }
}
