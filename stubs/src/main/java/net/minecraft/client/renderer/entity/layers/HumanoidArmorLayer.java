// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Draws worn armour: legs with the inner model, the other slots with the outer one. */
public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    private final A innerModel;
    private final A outerModel;

    public HumanoidArmorLayer(RenderLayerParent<T, M> parent, A innerModel, A outerModel, ModelManager models) {
        super(parent);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.CHEST, light, outerModel);
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.LEGS, light, innerModel);
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.FEET, light, outerModel);
        renderArmorPiece(pose, buffers, entity, EquipmentSlot.HEAD, light, outerModel);
    }

    private void renderArmorPiece(PoseStack pose, MultiBufferSource buffers, T entity, EquipmentSlot slot, int light,
            A model) {
        ItemStack stack = entity.getItemBySlot(slot);
        if (stack.m_41619_()) {
            return;
        }
        // Forge: the item's client extensions may give another model, then the item its own texture.
        net.minecraft.client.model.HumanoidModel<?> used = net.minecraftforge.client.extensions.common.IClientItemExtensions.of(stack)
                .getHumanoidArmorModel(entity, stack, slot, model);
        String own = stack.m_41720_().getArmorTexture(stack, entity, slot, null);
        ResourceLocation item = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        ResourceLocation texture = own != null ? new ResourceLocation(own) : new ResourceLocation(item.m_135827_(), "textures/models/armor/"
                + item.m_135815_() + (slot == EquipmentSlot.LEGS ? "_layer_2.png" : "_layer_1.png"));
        used.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(texture)), light, OverlayTexture.f_118083_,
                1f, 1f, 1f, 1f);
    }
}
