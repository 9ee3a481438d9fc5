// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;
import java.util.function.Supplier;

public class AttributeModifier {
    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;

        public int m_22235_() {
            return ordinal();
        }

        public static Operation m_22236_(int value) {
            // An out-of-range value throws ArrayIndexOutOfBoundsException in this stub. Minecraft
            // throws IllegalArgumentException.
            return values()[value];
        }
    }

    private final UUID id;
    private final Supplier<String> name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = () -> name;
        this.amount = amount;
        this.operation = operation;
    }

    public AttributeModifier(String name, double amount, Operation operation) {
        this(net.minecraft.util.Mth.m_14002_(), name, amount, operation);
    }

    public UUID m_22209_() {
        return id;
    }

    public String m_22214_() {
        return name.get();
    }

    public Operation m_22217_() {
        return operation;
    }

    public double m_22218_() {
        return amount;
    }

    public double getAmount() {
        return m_22218_();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier other && other.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "AttributeModifier{amount=" + amount + ", operation=" + operation + ", name='" + name.get() + "', id=" + id + "}";
    }
}
