// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** The player's own inventory menu. */
public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");

    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        // Slots in the game's order: crafting result and grid (here plain slots, no recipes), armor
        // (head first), the main inventory, the hotbar, then the off hand.
        SimpleContainer crafting = new SimpleContainer(5);
        m_38897_(new Slot(crafting, 0, 154, 28));
        for (int i = 0; i < 4; i++) m_38897_(new Slot(crafting, i + 1, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int i = 0; i < 27; i++) m_38897_(new Slot(inventory, 9 + i, 8 + i % 9 * 18, 84 + i / 9 * 18));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inventory, i, 8 + i * 18, 142));
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    /** Shift-click: the main inventory and the hotbar trade stacks; anything else goes to either. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return quickMove(index, stack -> index >= 9 && index < 36 ? m_38903_(stack, 36, 45, false)
                : index >= 36 && index < 45 ? m_38903_(stack, 9, 36, false)
                : m_38903_(stack, 9, 45, false));
    }

    public Player owner() {
        return owner;
    }
}
