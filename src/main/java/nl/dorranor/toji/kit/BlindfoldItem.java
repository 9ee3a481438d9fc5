/*
 * Defines a helmet-slot armor item built on the leather armor material. Its drop hook returns
 * true, its damageItem override always reports zero damage, and its armor texture is one fixed
 * path. On the client it gives the item-extensions consumer a BlindfoldModel that is built on
 * first request and reused after that.
 */
package nl.dorranor.toji.kit;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import nl.dorranor.toji.kit.client.BlindfoldModel;

public final class BlindfoldItem extends ArmorItem {
    public BlindfoldItem() {
        super(ArmorMaterials.LEATHER, Type.HELMET, new Properties().m_41487_(1).m_41486_());
    }

    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        // Returning true lets the drop go ahead as normal.
        return true;
    }

    @Override public boolean m_142095_() { return true; }

    @Override
    public <T extends LivingEntity> int damageItem(
            ItemStack stack, int amount, T entity,
            Consumer<T> onBroken
    ) {
        // Prevent any durability loss even if something explicitly calls damageItem().
        return 0;
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // The same texture path comes back for every stack, entity, slot and layer type.
        return "tojisurvival:textures/models/armor/blindfold_layer_1.png";
    }

    /** Supplies the worn model through the client item-extensions API. */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlindfoldModel model;

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                          EquipmentSlot slot, HumanoidModel<?> original) {
                // The model is built on the first armor-model request rather than in
                // initializeClient, so the layer lookup happens only once; later calls get the
                // same instance.
                if (this.model == null) {
                    this.model = new BlindfoldModel(
                            Minecraft.m_91087_().m_167973_().m_171103_(BlindfoldModel.LAYER));
                }
                return this.model;
            }
        });
    }
}
