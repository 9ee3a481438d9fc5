// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HorseModel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/** A horse renderer: the horse model drawn at a size. */
public class AbstractHorseRenderer<T extends AbstractHorse, M extends HorseModel<T>> extends MobRenderer<T, M> {
    private final float scale;

    public AbstractHorseRenderer(EntityRendererProvider.Context context, M model, float scale) {
        super(context, model, 0.75f);
        this.scale = scale;
    }

    @Override
    protected void m_7546_(T entity, PoseStack pose, float partialTick) {
        pose.m_85841_(scale, scale, scale);
    }
}
