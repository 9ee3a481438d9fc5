// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/** The game rules of a world: each key reads a value that starts at the rule's default. */
public class GameRules {
    public static final Key<BooleanValue> f_46134_ = new Key<>("doMobSpawning", () -> new BooleanValue(true));
    public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle", () -> new BooleanValue(true));
    public static final Key<BooleanValue> f_46150_ = new Key<>("doWeatherCycle", () -> new BooleanValue(true));
    public static final Key<BooleanValue> f_46154_ = new Key<>("disableRaids", () -> new BooleanValue(false));
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory", () -> new BooleanValue(false));
    public static final Key<IntegerValue> f_46143_ = new Key<>("randomTickSpeed", () -> new IntegerValue(3));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.factory.get());
    }

    public boolean m_46207_(Key<BooleanValue> key) {
        return m_46170_(key).m_46223_();
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return m_46207_(key);
    }

    public int m_46215_(Key<IntegerValue> key) {
        return m_46170_(key).m_46288_();
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> factory;

        public Key(String id, Supplier<T> factory) {
            this.id = id;
            this.factory = factory;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean m_46223_() {
            return value;
        }

        /**
         * This stub only stores the value, while the game also runs the rule's change callback
         * with the server.
         */
        public void m_46246_(boolean value, MinecraftServer server) {
            this.value = value;
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) {
            this.value = value;
        }

        public int m_46288_() {
            return value;
        }

    }
}
