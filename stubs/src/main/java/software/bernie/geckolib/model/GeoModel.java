// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** Where an animatable's geometry, animations and texture are found. */
public class GeoModel<T extends GeoAnimatable> {
    public ResourceLocation getModelResource(T animatable) {
        return null;
    }

    public ResourceLocation getTextureResource(T animatable) {
        return null;
    }

    public ResourceLocation getAnimationResource(T animatable) {
        return null;
    }
}
