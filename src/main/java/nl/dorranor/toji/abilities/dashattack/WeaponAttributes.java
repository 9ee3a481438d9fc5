/*
 * Sorts out hand-held weapon attribute modifiers for players. tool decides whether a stack counts
 * as a weapon. refresh rebuilds the live hand modifiers from the cached and current hand items.
 * attackSpeed works on a throwaway copy of the attack-speed attribute, swapping hand modifiers to
 * get the speed for either hand without touching the player.
 */
package nl.dorranor.toji.abilities.dashattack;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

import nl.dorranor.toji.TojiSurvival;
import nl.dorranor.toji.abilities.dashattack.mixin.HeldEquipmentAccess;

public final class WeaponAttributes {
    /**
     * An empty stack never counts. Otherwise any one test is enough: sword, digger, the forge
     * "tools" tag, this mod's "grapple_tools" tag, or a main-hand modifier on that attribute.
     */
    public static boolean tool(ItemStack stack) {
        return !stack.m_41619_() && (stack.m_41720_() instanceof SwordItem
                || stack.m_41720_() instanceof DiggerItem
                || stack.m_204117_(ItemTags.create(new ResourceLocation("forge", "tools")))
                || stack.m_204117_(ItemTags.create(new ResourceLocation(TojiSurvival.ID, "grapple_tools")))
                || stack.m_41638_(EquipmentSlot.MAINHAND).containsKey(Attributes.f_22281_));
    }

    /** Removes the modifiers of the cached and current hand items, then re-applies the current ones. */
    public static void refresh(Player player) {
        HeldEquipmentAccess cached = (HeldEquipmentAccess) player;
        // Modifiers of both the cached and current items are removed first, so none are counted
        // twice.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            player.m_21204_().m_22161_(
                    cached.toji$lastHandItem(slot).m_41638_(slot));
            player.m_21204_().m_22161_(
                    player.m_6844_(slot).m_41638_(slot));
        }
        // Adding runs in its own loop. If both hands share a modifier, removing the off-hand set
        // would otherwise strip what the main hand just added.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            player.m_21204_().m_22178_(
                    player.m_6844_(slot).m_41638_(slot));
        }
    }

    /** Attack speed as if the given hand's item were held in the main hand and the other in the off hand. */
    public static double attackSpeed(Player player, InteractionHand hand) {
        AttributeInstance live = player.m_21051_(Attributes.f_22283_);
        // A player without the attribute gets the default speed of 4.0.
        if (live == null) return 4.0;
        // The no-op listener and the copy keep the player's live attribute unchanged.
        AttributeInstance copy = new AttributeInstance(Attributes.f_22283_, changed -> {});
        copy.m_22102_(live);
        HeldEquipmentAccess cached = (HeldEquipmentAccess) player;
        // Strips every hand-item modifier by id, leaving only speed from other sources.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            for (AttributeModifier mod : cached.toji$lastHandItem(slot)
                    .m_41638_(slot).get(Attributes.f_22283_)) copy.m_22120_(mod.m_22209_());
            for (AttributeModifier mod : player.m_6844_(slot)
                    .m_41638_(slot).get(Attributes.f_22283_)) copy.m_22120_(mod.m_22209_());
        }
        ItemStack striking = player.m_21120_(hand);
        ItemStack other = player.m_21120_(hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        // Removing by id before adding avoids a duplicate-id clash. For example, base 4.0 with a
        // sword's -2.4 modifier in the striking hand gives 1.6.
        for (AttributeModifier mod : striking.m_41638_(EquipmentSlot.MAINHAND)
                .get(Attributes.f_22283_)) { copy.m_22120_(mod.m_22209_()); copy.m_22118_(mod); }
        for (AttributeModifier mod : other.m_41638_(EquipmentSlot.OFFHAND)
                .get(Attributes.f_22283_)) { copy.m_22120_(mod.m_22209_()); copy.m_22118_(mod); }
        return copy.m_22135_();
    }
}
