// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The lectern's reading menu: the book lying on it, in one slot the reader cannot take from. */
public class LecternMenu extends AbstractContainerMenu {
    /** The client's copy, empty until the book arrives. */
    public LecternMenu(int id, Inventory inventory) {
        this(id, new SimpleContainer(1));
    }

    public LecternMenu(int id, Container book) {
        super(MenuType.LECTERN, id);
        m_38897_(new Slot(book, 0, 0, 0) {
            @Override
            public boolean m_8010_(Player player) {
                return false;
            }
        });
    }

    /** The book being read. */
    public ItemStack book() {
        return f_38839_.get(0).m_7993_();
    }
}
