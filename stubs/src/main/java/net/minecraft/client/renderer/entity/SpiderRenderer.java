// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.world.entity.monster.Spider;

public class SpiderRenderer<T extends Spider> extends MobRenderer<T, SpiderModel<T>> {
    public SpiderRenderer(EntityRendererProvider.Context context) {
        super(context, new SpiderModel<>(context.m_174023_(ModelLayers.f_171245_)), 0.8f);
    }

    @Override
    protected float m_6441_(T entity) {
        return 180f;
    }
}
