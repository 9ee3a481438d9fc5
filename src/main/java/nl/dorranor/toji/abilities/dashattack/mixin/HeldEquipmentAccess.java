/*
 * Exposes LivingEntity's private getLastHandItem through an invoker. Code can cast any living
 * entity to this interface and call it for a given equipment slot.
 */
package nl.dorranor.toji.abilities.dashattack.mixin;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface HeldEquipmentAccess {
    @Invoker("getLastHandItem")
    ItemStack toji$lastHandItem(EquipmentSlot slot);
}
