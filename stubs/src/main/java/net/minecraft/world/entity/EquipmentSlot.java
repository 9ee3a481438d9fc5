// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0, "mainhand"),
    OFFHAND(Type.HAND, 1, "offhand"),
    FEET(Type.ARMOR, 0, "feet"),
    LEGS(Type.ARMOR, 1, "legs"),
    CHEST(Type.ARMOR, 2, "chest"),
    HEAD(Type.ARMOR, 3, "head");

    public enum Type {
        HAND, ARMOR
    }

    private final Type type;
    private final int index;
    private final String name;

    EquipmentSlot(Type type, int index, String name) {
        this.type = type;
        this.index = index;
        this.name = name;
    }

    public Type m_20743_() {
        return type;
    }

    public int m_20749_() {
        return index;
    }

    public String m_20751_() {
        return name;
    }

    public static EquipmentSlot m_20747_(String name) {
        for (EquipmentSlot slot : values()) {
            if (slot.name.equals(name)) return slot;
        }
        throw new IllegalArgumentException("Invalid slot '" + name + "'");
    }

    public static EquipmentSlot m_20744_(Type type, int index) {
        for (EquipmentSlot slot : values()) {
            if (slot.type == type && slot.index == index) return slot;
        }
        throw new IllegalArgumentException("Invalid slot '" + type + "': " + index);
    }
}
