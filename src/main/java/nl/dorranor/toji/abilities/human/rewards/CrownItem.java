/*
 * Defines the crown as a helmet-type armor item built on CrownMaterial, with one fixed texture
 * path and a custom 3D model. On the client, initializeClient hands the renderer an extension
 * object. That object builds a CrownModel from the baked layer stored under CrownModel.LAYER the
 * first time it is asked, then returns that same instance for every later render.
 */
package nl.dorranor.toji.abilities.human.rewards;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import nl.dorranor.toji.abilities.human.rewards.client.CrownModel;

public final class CrownItem extends ArmorItem {

    public CrownItem() {
        // Durability, defense, repair item and equip sound all come from CrownMaterial.INSTANCE.
        super(CrownMaterial.INSTANCE, ArmorItem.Type.HELMET, new Item.Properties().m_41487_(1));
    }

    @Override
    public boolean onDroppedByPlayer(ItemStack s, Player p) {
        return true;
    }

    @Override
    public boolean m_142095_() {
        return true;
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // The same path is returned for every stack, wearer, slot and type layer.
        return "tojisurvival:textures/models/armor/crown_layer_1.png";
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Cached per extension object; it stays null until the first armor render.
            private CrownModel model;

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                          EquipmentSlot slot, HumanoidModel<?> original) {
                // The baked layer is fetched on first render rather than in initializeClient. It
                // relies on CrownModel having registered LAYER beforehand.
                if (this.model == null) {
                    this.model = new CrownModel(Minecraft.m_91087_().m_167973_().m_171103_(CrownModel.LAYER));
                }
                return this.model;
            }
        });
    }
}
