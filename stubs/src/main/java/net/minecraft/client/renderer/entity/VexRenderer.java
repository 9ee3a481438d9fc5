// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.monster.Vex;

/** The vex renderer; the vanilla vex mesh is not part of the stand-in, so its model draws nothing. */
public class VexRenderer extends MobRenderer<Vex, EntityModel<Vex>> {
    public VexRenderer(EntityRendererProvider.Context context) {
        super(context, new EntityModel<>(), 0.3f);
    }
}
