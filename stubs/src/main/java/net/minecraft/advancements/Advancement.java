// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.advancements;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** An advancement: its id, criterion names and requirements (each row is met by any one of its criteria). */
public class Advancement {
    private final ResourceLocation id;
    private final Set<String> criteria;
    private final String[][] requirements;

    public Advancement(ResourceLocation id, Set<String> criteria, String[][] requirements) {
        this.id = id;
        this.criteria = Set.copyOf(criteria);
        this.requirements = requirements;
    }

    public ResourceLocation getId() {
        return id;
    }

    /** getCriteria (names) */
    public Set<String> criteria() {
        return criteria;
    }

    public String[][] getRequirements() {
        return requirements;
    }
}
