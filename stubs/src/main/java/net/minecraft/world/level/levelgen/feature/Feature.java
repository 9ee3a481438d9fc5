// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.feature;

/** Something generation places in the world, set up by its configuration. */
public class Feature<FC> {
    /** Places the feature; true when something was placed. */
    public boolean place(FeaturePlaceContext<FC> context) {
        return false;
    }

    public boolean m_142674_(FeaturePlaceContext<FC> context) {
        return place(context);
    }
}
