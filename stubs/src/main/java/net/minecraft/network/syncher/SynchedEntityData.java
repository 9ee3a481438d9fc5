// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();
    private final Map<Integer, EntityDataAccessor<?>> keys = new HashMap<>();
    /** The items changed since the client last got them. */
    private final java.util.Set<Integer> dirty = new java.util.LinkedHashSet<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.m_135015_())) {
            throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_());
        }
        values.put(key.m_135015_(), value);
        keys.put(key.m_135015_(), key);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.m_135015_())) {
            throw new IllegalArgumentException("Unknown data item " + key.m_135015_());
        }
        return (T) values.get(key.m_135015_());
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        m_276349_(key, value, false);
    }

    public <T> void m_276349_(EntityDataAccessor<T> key, T value, boolean force) {
        Object old = m_135370_(key);
        if (force || !java.util.Objects.equals(old, value)) {
            values.put(key.m_135015_(), key.m_135016_().m_7020_(value));
            dirty.add(key.m_135015_());
            entity.m_7350_(key);
        }
    }

    /** The items changed since the last call go to the entity's copy on the client, as the entity data packet brings them. */
    @SuppressWarnings("unchecked")
    public void sendChanges(SynchedEntityData client) {
        for (int id : dirty) {
            if (client.values.containsKey(id)) client.m_276349_((EntityDataAccessor<Object>) keys.get(id), values.get(id), true);
        }
        dirty.clear();
    }
}
