// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.animal.horse.Horse;

/** Draws a horse's armour. */
public class HorseArmorLayer extends RenderLayer<Horse, HorseModel<Horse>> {
    public HorseArmorLayer(RenderLayerParent<Horse, HorseModel<Horse>> parent, EntityModelSet models) {
        super(parent);
    }
}
