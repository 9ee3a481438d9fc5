// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A banner: a base colour and the patterns laid on it. */
public class BannerBlockEntity extends BlockEntity {
    private DyeColor baseColor = DyeColor.WHITE;
    private ListTag patterns = new ListTag();

    public BannerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Takes the patterns from the item's BlockEntityTag. */
    public void m_58489_(ItemStack stack, DyeColor color) {
        this.baseColor = color;
        CompoundTag tag = stack.m_41737_("BlockEntityTag");
        this.patterns = tag != null && tag.m_128441_("Patterns") ? tag.m_128437_("Patterns", 10).m_6426_() : new ListTag();
    }

}
