// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;

/** The scheduled ticks of one chunk. */
public class LevelChunkTicks<T> implements TickContainerAccess<T> {
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();

    @Override
    public void m_183393_(ScheduledTick<T> tick) {
        ticks.add(tick);
    }

    @Override
    public boolean m_183582_(BlockPos pos, T type) {
        for (ScheduledTick<T> t : ticks) if (t.f_193376_() == type && t.f_193377_().equals(pos)) return true;
        return false;
    }

    @Override
    public int m_183574_() {
        return ticks.size();
    }

    public Stream<ScheduledTick<T>> m_193196_() {
        return new ArrayList<>(ticks).stream();
    }

    public void m_193183_(Predicate<ScheduledTick<T>> predicate) {
        ticks.removeIf(predicate);
    }

    /** Takes out the ticks due by the given game time, in their running order. */
    public List<ScheduledTick<T>> takeDue(long gameTime) {
        List<ScheduledTick<T>> due = new ArrayList<>();
        ticks.removeIf(t -> {
            if (t.f_193378_() > gameTime) return false;
            due.add(t);
            return true;
        });
        due.sort(Comparator.<ScheduledTick<T>>comparingLong(ScheduledTick::f_193378_)
                .thenComparingInt(t -> t.f_193379_().m_193445_())
                .thenComparingLong(ScheduledTick::f_193380_));
        return due;
    }
}
