// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.world.effect.MobEffectInstance;

/** Client-side rendering hooks of a mob effect. */
public interface IClientMobEffectExtensions {
    /** Draws the effect's text in the inventory; true means the vanilla text is skipped. */
    default boolean renderInventoryText(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
            GuiGraphics guiGraphics, int x, int y, int blitOffset) {
        return false;
    }
}
