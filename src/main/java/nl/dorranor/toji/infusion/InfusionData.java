/*
 * Reads, writes and clears an infusion on a weapon stack, kept as a compound under TAG whose Boss
 * string is resolved by InfusionType.byBoss. get and held return null when the stack is not
 * infusable or has no such compound, while set writes whether or not the stack is infusable.
 * ownedBy is a separate check against the KitOwner UUID, and a missing KitOwner lets anyone pass.
 */
package nl.dorranor.toji.infusion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Reads and writes an infusion on a weapon stack, stored as the boss id in the stack's NBT.
 */
public final class InfusionData {
    public static final String TAG = "TojiInfusion";
    public static final TagKey<Item> INFUSABLE =
            ItemTags.create(new ResourceLocation("tojisurvival", "infusable_weapons"));

    private InfusionData() {}

    public static boolean infusable(ItemStack stack) {
        return !stack.m_41619_() && stack.m_204117_(INFUSABLE);
    }

    public static InfusionType get(ItemStack stack) {
        // Only a compound-typed entry counts, so a TAG entry of any other type reads as no
        // infusion.
        if (!infusable(stack) || !stack.m_41782_() || !stack.m_41783_().m_128425_(TAG, Tag.TAG_COMPOUND)) {
            return null;
        }
        return InfusionType.byBoss(stack.m_41783_().m_128469_(TAG).m_128461_("Boss"));
    }

    /**
     * Replaces any existing infusion compound. type must not be null, because its boss id is read.
     */
    public static void set(ItemStack stack, InfusionType type) {
        CompoundTag data = new CompoundTag();
        data.m_128359_("Boss", type.boss().toString());
        stack.m_41784_().m_128365_(TAG, data);
    }

    public static void clear(ItemStack stack) {
        if (!stack.m_41782_()) {
            return;
        }
        stack.m_41783_().m_128473_(TAG);
        // Drops the whole tag once nothing else is left in it, so a stack that held only the
        // infusion ends up with no tag at all.
        if (stack.m_41783_().m_128456_()) {
            stack.m_41751_(null);
        }
    }

    /** The main-hand weapon's infusion, if any. */
    public static InfusionType held(LivingEntity living) {
        return get(living.m_21205_());
    }

    /** A stack without a KitOwner belongs to anyone; otherwise only to that player. */
    public static boolean ownedBy(ItemStack stack, Player player) {
        return !stack.m_41782_()
                || !stack.m_41783_().m_128403_("KitOwner")
                || stack.m_41783_().m_128342_("KitOwner").equals(player.m_20148_());
    }
}
