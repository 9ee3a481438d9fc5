// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.LecternMenu;

/** The lectern screen: the open page of the book on the lectern, its title above. */
public class LecternScreen extends AbstractContainerScreen<LecternMenu> {
    public LecternScreen(LecternMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        CompoundTag tag = f_97732_.book().m_41783_();
        if (tag == null) return;
        g.m_280056_(f_96547_, tag.m_128461_("title"), 8, 6, 0x000000, false);
        var pages = tag.m_128437_("pages", 8);
        if (!pages.isEmpty()) g.m_280554_(f_96547_, Component.Serializer.m_130701_(pages.m_128778_(0)), 8, 20, 114, 0x000000);
    }
}
