// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.feature.configurations;

/** A feature setting that is just a chance. */
public class ProbabilityFeatureConfiguration {
    public final float f_67859_;

    public ProbabilityFeatureConfiguration(float probability) {
        this.f_67859_ = probability;
    }
}
