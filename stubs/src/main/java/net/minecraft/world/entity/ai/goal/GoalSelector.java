// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Holds goals by priority; a full tick stops goals that may not go on, starts usable ones whose flags are free, ticks the running ones. */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public GoalSelector() {
    }

    public void m_25352_(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void m_262460_(Predicate<Goal> filter) {
        availableGoals.removeIf(wrapped -> {
            if (!filter.test(wrapped.m_26015_())) return false;
            stopAndUnlock(wrapped);
            return true;
        });
    }

    public void m_25363_(Goal goal) {
        m_262460_(g -> g == goal);
    }

    public Set<WrappedGoal> m_148105_() {
        return availableGoals;
    }

    public void m_25360_(Goal.Flag flag) {
        disabledFlags.add(flag);
    }

    public void m_25374_(Goal.Flag flag) {
        disabledFlags.remove(flag);
    }

    private void stopAndUnlock(WrappedGoal wrapped) {
        if (!wrapped.m_7620_()) return;
        wrapped.m_8041_();
        lockedFlags.values().removeIf(holder -> holder == wrapped);
    }

    private boolean blocked(WrappedGoal wrapped) {
        for (Goal.Flag flag : wrapped.m_7684_()) {
            if (disabledFlags.contains(flag)) return true;
        }
        return false;
    }

    private boolean canReplaceAll(WrappedGoal wrapped) {
        for (Goal.Flag flag : wrapped.m_7684_()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder != wrapped && !holder.m_26012_(wrapped)) return false;
        }
        return true;
    }

    public void m_25373_() {
        for (WrappedGoal wrapped : new ArrayList<>(availableGoals)) {
            if (wrapped.m_7620_() && (blocked(wrapped) || !wrapped.m_8045_())) stopAndUnlock(wrapped);
        }
        for (WrappedGoal wrapped : new ArrayList<>(availableGoals)) {
            if (wrapped.m_7620_() || blocked(wrapped) || !canReplaceAll(wrapped) || !wrapped.m_8036_()) continue;
            for (Goal.Flag flag : wrapped.m_7684_()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null && holder != wrapped) stopAndUnlock(holder);
                lockedFlags.put(flag, wrapped);
            }
            wrapped.m_8056_();
        }
        m_186081_(true);
    }

    /** Ticks the running goals: all of them, or only those that want every tick. */
    public void m_186081_(boolean all) {
        for (WrappedGoal wrapped : new ArrayList<>(availableGoals)) {
            if (wrapped.m_7620_() && (all || wrapped.m_183429_())) wrapped.m_8037_();
        }
    }
}
