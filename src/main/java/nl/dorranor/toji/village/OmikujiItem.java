/*
 * Defines the slip item, whose name, glint and tooltip all follow the rank that Omikuji.rank reads
 * from the stack; an unranked stack keeps the default name and a one-line blank tooltip.
 */
package nl.dorranor.toji.village;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class OmikujiItem extends Item {
    public OmikujiItem() {
        super(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Wraps the rank title in the item.tojisurvival.omikuji.named key; a stack without a
        // readable rank keeps the base item name.
        Omikuji.Rank rank = Omikuji.rank(stack);
        return rank == null ? super.m_7626_(stack)
                : Component.m_237110_("item.tojisurvival.omikuji.named", rank.title());
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Only 大吉 slips glint.
        return Omikuji.rank(stack) == Omikuji.Rank.DAIKICHI;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
            List<Component> tooltip, TooltipFlag flag) {
        // Ranked slips get four lines in order: stick number, saying, effect summary and the good
        // or bad hint, keyed by rank.id; e.g. a kyo slip reads omikuji.tojisurvival.effect.kyo and
        // hint_bad.
        Omikuji.Rank rank = Omikuji.rank(stack);
        if (rank == null) {
            tooltip.add(Component.m_237115_("omikuji.tojisurvival.blank").m_130940_(ChatFormatting.GRAY));
            return;
        }
        tooltip.add(Component.m_237110_("omikuji.tojisurvival.stick", stack.m_41783_().m_128451_("Stick"))
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("omikuji.tojisurvival.saying." + rank.id + "." + stack.m_41783_().m_128451_("Saying"))
                .m_130944_(ChatFormatting.ITALIC, rank.good ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.RED));
        tooltip.add(Component.m_237115_("omikuji.tojisurvival.effect." + rank.id).m_130940_(ChatFormatting.BLUE));
        tooltip.add(Component.m_237115_(rank.good ? "omikuji.tojisurvival.hint_good"
                : "omikuji.tojisurvival.hint_bad").m_130940_(ChatFormatting.GRAY));
    }
}
