// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public boolean m_26012_(WrappedGoal other) {
        return m_6767_() && other.priority < priority;
    }

    @Override
    public boolean m_8036_() {
        return goal.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        return goal.m_8045_();
    }

    @Override
    public boolean m_6767_() {
        return goal.m_6767_();
    }

    @Override
    public void m_8056_() {
        if (!running) {
            running = true;
            goal.m_8056_();
        }
    }

    @Override
    public void m_8041_() {
        if (running) {
            running = false;
            goal.m_8041_();
        }
    }

    @Override
    public boolean m_183429_() {
        return goal.m_183429_();
    }

    @Override
    public void m_8037_() {
        goal.m_8037_();
    }

    @Override
    public void m_7021_(EnumSet<Flag> flags) {
        goal.m_7021_(flags);
    }

    @Override
    public EnumSet<Flag> m_7684_() {
        return goal.m_7684_();
    }

    public boolean m_7620_() {
        return running;
    }

    public Goal m_26015_() {
        return goal;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WrappedGoal other && other.goal.equals(goal);
    }

    @Override
    public int hashCode() {
        return goal.hashCode();
    }
}
