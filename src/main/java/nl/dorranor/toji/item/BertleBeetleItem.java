/*
 * An item with EPIC rarity whose tooltip gains three translated lines, in a fixed order: a gold
 * italic charm line, a blue luck line and a grey loot line.
 */
package nl.dorranor.toji.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class BertleBeetleItem extends Item {
    public BertleBeetleItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public void m_7373_(final ItemStack stack, @Nullable final Level level, final List<Component> tooltip, final TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.tojisurvival.bertle_beetle.charm")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        tooltip.add(Component.m_237115_("item.tojisurvival.bertle_beetle.luck").m_130940_(ChatFormatting.BLUE));
        tooltip.add(Component.m_237115_("item.tojisurvival.bertle_beetle.loot").m_130940_(ChatFormatting.GRAY));
    }
}
