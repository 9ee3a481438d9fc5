/*
 * Redirects the getItemBySlot call inside HumanoidArmorLayer.renderArmorPiece, so the stack the
 * layer draws comes from toji$cosmetic. Only SorcererHead wearers take the cosmetic path, and only
 * when cosmeticarmorreworked is loaded. All other wearers get wearer.m_6844_(slot) unchanged.
 */
package nl.dorranor.toji.combat.mixin;

import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import nl.dorranor.toji.village.SorcererHead;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Renders cosmetic armor items on {@link SorcererHead} entities when Cosmetic Armor Reworked
 * is loaded, falling back to the real armor slot when no cosmetic is set.
 */
@Mixin(HumanoidArmorLayer.class)
public abstract class RoxxyCosmeticArmorMixin {
    @Redirect(
            method = "renderArmorPiece",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getItemBySlot(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack toji$cosmetic(LivingEntity wearer, EquipmentSlot slot) {
        // Only slots whose m_20743_ type is ARMOR reach the index mapping, so hand slots skip it.
        if (wearer instanceof SorcererHead npc
                && slot.m_20743_() == EquipmentSlot.Type.ARMOR
                && ModList.get().isLoaded("cosmeticarmorreworked")) {
            // HEAD, CHEST and LEGS map to 0, 1 and 2, and any other armor slot, such as FEET, maps
            // to 3.
            ItemStack cosmetic = npc.cosmetic(switch (slot) {
                case HEAD -> 0;
                case CHEST -> 1;
                case LEGS -> 2;
                default -> 3;
            });
            // When m_41619_ is true for the cosmetic stack, it is skipped and the wearer's own
            // slot is used.
            if (!cosmetic.m_41619_()) return cosmetic;
        }
        return wearer.m_6844_(slot);
    }
}
