// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/** The player's own inventory screen. */
public class InventoryScreen extends EffectRenderingInventoryScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.f_36095_, player.m_150109_(), Component.m_237115_("container.crafting"));
    }

    /** Draws an entity posed towards the mouse in a GUI box; recorded as a line. */
    public static void m_274545_(GuiGraphics g, int x, int y, int scale, float mouseX, float mouseY,
            LivingEntity entity) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 50);
        g.m_280168_().m_85841_(scale, scale, -scale);
        g.recordEntity(entity);
        g.m_280168_().m_85849_();
    }
}
