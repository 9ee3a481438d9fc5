// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> defaults;

    public AttributeSupplier(Map<Attribute, Double> defaults) {
        this.defaults = Map.copyOf(defaults);
    }

    public static Builder m_22244_() {
        return new Builder();
    }

    public java.util.Set<Attribute> attributes() {
        return defaults.keySet();
    }

    public boolean m_22258_(Attribute attribute) {
        return defaults.containsKey(attribute);
    }

    public AttributeInstance m_22250_(java.util.function.Consumer<AttributeInstance> onDirty, Attribute attribute) {
        if (!defaults.containsKey(attribute)) return null;
        AttributeInstance instance = new AttributeInstance(attribute, onDirty);
        instance.m_22100_(defaults.get(attribute));
        return instance;
    }

    public static class Builder {
        private final Map<Attribute, Double> values = new HashMap<>();

        public Builder() {
        }

        public Builder(AttributeSupplier copy) {
            values.putAll(copy.defaults);
        }

        public Builder m_22266_(Attribute attribute) {
            values.put(attribute, attribute.m_22082_());
            return this;
        }

        public Builder m_22268_(Attribute attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        public Builder add(Attribute attribute) {
            return m_22266_(attribute);
        }

        public Builder add(Attribute attribute, double value) {
            return m_22268_(attribute, value);
        }

        /**
         * Minecraft freezes the builder here, so later adds throw UnsupportedOperationException.
         * This stub still accepts them, and they leave suppliers already built unchanged, since
         * the constructor copies the map.
         */
        public AttributeSupplier m_22265_() {
            return new AttributeSupplier(values);
        }

        public AttributeSupplier build() {
            return m_22265_();
        }
    }
}
