// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

/** The criteria of one advancement that one player has completed. */
public class AdvancementProgress {
    private final String[][] requirements;
    private final Set<String> criteria;
    private final Set<String> done = new HashSet<>();

    public AdvancementProgress(Advancement advancement) {
        this.requirements = advancement.getRequirements();
        this.criteria = advancement.criteria();
    }

    /** isDone: every requirement row has a completed criterion. */
    public boolean m_8193_() {
        if (requirements.length == 0) return false;
        for (String[] row : requirements) {
            boolean met = false;
            for (String criterion : row) met |= done.contains(criterion);
            if (!met) return false;
        }
        return true;
    }

    /** grantProgress: false for an unknown or already completed criterion. */
    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && done.add(criterion);
    }
}
