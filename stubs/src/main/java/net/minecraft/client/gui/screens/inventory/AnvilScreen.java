// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;

/** The anvil screen: its slots, and the level cost of the result on offer. */
public class AnvilScreen extends AbstractContainerScreen<AnvilMenu> {
    public AnvilScreen(AnvilMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        super.m_280003_(g, mouseX, mouseY);
        int cost = f_97732_.getCost();
        if (cost > 0 && f_97732_.f_38839_.get(2).m_6657_()) {
            g.m_280614_(f_96547_, Component.m_237113_("Enchantment Cost: " + cost), 60, 69, 0x80FF20, true);
        }
    }
}
