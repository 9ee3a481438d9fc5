// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A lectern: holds one book and the page it is open at. */
public class LecternBlockEntity extends BlockEntity implements MenuProvider {
    private ItemStack book = ItemStack.f_41583_;

    public LecternBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void m_59536_(ItemStack book) {
        this.book = book;
        m_6596_();
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("container.lectern");
    }

    /** The reading menu of the lectern, showing the book on it. */
    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        net.minecraft.world.SimpleContainer lying = new net.minecraft.world.SimpleContainer(1);
        lying.m_6836_(0, book);
        return new net.minecraft.world.inventory.LecternMenu(id, lying);
    }
}
