// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.flag;

import java.util.Set;

/** A set of feature flags, by name. */
public final class FeatureFlagSet {
    private final Set<String> flags;

    public FeatureFlagSet(Set<String> flags) {
        this.flags = Set.copyOf(flags);
    }

    public boolean contains(String flag) {
        return flags.contains(flag);
    }
}
