/*
 * Defines the binding vow as a rare item whose only added behaviour is one translated tooltip
 * line.
 */
package nl.dorranor.toji.progression;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class BindingVowItem extends Item {
    public BindingVowItem() {
        super(new Properties().m_41487_(64).m_41497_(Rarity.RARE).m_41486_());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // Adds one line from the binding vow tooltip key, whatever the stack, level or flag.
        lines.add(Component.m_237115_("item.tojisurvival.binding_vow.tooltip"));
    }
}
