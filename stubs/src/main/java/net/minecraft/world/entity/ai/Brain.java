// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

/** The memories of a brain-driven mob: only registered memory types hold values. */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();

    public Brain() {
    }

    public Brain(Collection<? extends MemoryModuleType<?>> registered) {
        for (MemoryModuleType<?> type : registered) memories.put(type, Optional.empty());
    }

    public boolean m_21876_(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<?> value = memories.get(type);
        if (value == null) return false;
        return status == MemoryStatus.REGISTERED || status == MemoryStatus.VALUE_PRESENT && value.isPresent()
                || status == MemoryStatus.VALUE_ABSENT && value.isEmpty();
    }

    public boolean m_21874_(MemoryModuleType<?> type) {
        return m_21876_(type, MemoryStatus.VALUE_PRESENT);
    }

    public <U> void m_21879_(MemoryModuleType<U> type, U value) {
        if (memories.containsKey(type)) memories.put(type, Optional.ofNullable(value));
    }

    public <U> void m_21936_(MemoryModuleType<U> type) {
        m_21879_(type, null);
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> m_21952_(MemoryModuleType<U> type) {
        Optional<?> value = memories.get(type);
        if (value == null) throw new IllegalStateException("Unregistered memory fetched: " + type);
        return (Optional<U>) value;
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> m_257414_(MemoryModuleType<U> type) {
        return (Optional<U>) memories.get(type);
    }
}
