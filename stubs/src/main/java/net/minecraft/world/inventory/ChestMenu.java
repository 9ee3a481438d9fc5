// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest's or barrel's menu: its rows of nine slots over the container, then the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    private final int rows;

    /** The client's copy, until the contents arrive. */
    public ChestMenu(int id, Inventory inventory) {
        this(MenuType.GENERIC_9x3, id, inventory, new SimpleContainer(27), 3);
    }

    public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
        super(type, id);
        this.rows = rows;
        for (int i = 0; i < rows * 9; i++) m_38897_(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        int top = 31 + rows * 18;
        for (int i = 0; i < 27; i++) m_38897_(new Slot(inventory, 9 + i, 8 + i % 9 * 18, top + i / 9 * 18));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inventory, i, 8 + i * 18, top + 58));
    }

    /** Shift-click: the container's stacks go to the player, the player's to the container. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return quickMove(index, stack -> index < rows * 9 ? m_38903_(stack, rows * 9, f_38839_.size(), true) : m_38903_(stack, 0, rows * 9, false));
    }
}
