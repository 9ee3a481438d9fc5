/*
 * Draws the armor shred effect's tile text in the inventory effect list: an amount line worked out
 * from the effect's amplifier, with a second line beneath it from MobEffectUtil.
 */
package nl.dorranor.toji.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

import nl.dorranor.toji.combat.ArmorShredRules;

/** Inventory effect tile text for the armor shred effect. */
public final class ArmorShredDisplay implements IClientMobEffectExtensions {

    @Override
    public boolean renderInventoryText(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
                                       GuiGraphics g, int x, int y, int z) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The value from ArmorShredRules.modifier is negated and cut to an int before it fills the
        // translated amount line. Returning true at the end tells Forge that this method drew the
        // text, so the default tile text is skipped.
        int percent = (int) -ArmorShredRules.modifier(instance.m_19564_());
        g.m_280430_(font, Component.m_237110_("effect.tojisurvival.armor_shred.amount", percent), x + 28, y + 6, 0xFFFFFF);
        g.m_280430_(font, MobEffectUtil.m_267641_(instance, 1.0F), x + 28, y + 16, 0xCDCDCD);
        return true;
    }
}
