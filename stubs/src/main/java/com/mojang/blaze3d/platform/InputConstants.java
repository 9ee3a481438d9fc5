// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    /** Key codes held down on the stand-in's window (no GLFW window exists). */
    public static final Set<Integer> DOWN = new HashSet<>();

    public static boolean m_84830_(long window, int key) {
        return DOWN.contains(key);
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key m_84895_(int value) {
            return new Key(this, value);
        }
    }
}
