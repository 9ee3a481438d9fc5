// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** The vanilla model layers the mod builds on. */
public class ModelLayers {
    public static final ModelLayerLocation f_171146_ = main("evoker");
    public static final ModelLayerLocation f_171162_ = main("ravager");
    public static final ModelLayerLocation f_171164_ = armor("player", "inner_armor");
    public static final ModelLayerLocation f_171165_ = armor("player", "outer_armor");
    public static final ModelLayerLocation f_171186_ = main("horse");
    public static final ModelLayerLocation f_171204_ = main("phantom");
    public static final ModelLayerLocation f_171245_ = main("spider");
    public static final ModelLayerLocation f_171274_ = main("cave_spider");
    /** The player, wide and slim (the game draws players by these; the mod names neither). */
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");

    private static ModelLayerLocation main(String model) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", model), "main");
    }

    private static ModelLayerLocation armor(String model, String layer) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", model), layer);
    }
}
