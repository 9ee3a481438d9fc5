// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlags {
    public static final FeatureFlagSet f_244332_ = new FeatureFlagSet(Set.of("vanilla"));

    private FeatureFlags() {
    }
}
