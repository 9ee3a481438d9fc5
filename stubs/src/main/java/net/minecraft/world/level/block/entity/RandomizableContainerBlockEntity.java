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

/** A container whose contents may still be an unrolled loot table. */
public class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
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

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.size()) items.set(slot, stack);
        m_6596_();
    }

    @Override
    public void m_6211_() {
        java.util.Collections.fill(items, ItemStack.f_41583_);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        lootTable = tag.m_128441_("LootTable") ? new ResourceLocation(tag.m_128461_("LootTable")) : null;
        lootTableSeed = tag.m_128454_("LootTableSeed");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (lootTable != null) {
            tag.m_128359_("LootTable", lootTable.toString());
            if (lootTableSeed != 0L) tag.m_128356_("LootTableSeed", lootTableSeed);
        }
    }
}
