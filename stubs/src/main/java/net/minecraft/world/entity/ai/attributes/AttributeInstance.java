// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class AttributeInstance {
    private final Attribute attribute;
    private final Consumer<AttributeInstance> onDirty;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new HashSet<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.m_22082_();
    }

    public Attribute m_22099_() {
        return attribute;
    }

    public double m_22115_() {
        return baseValue;
    }

    public void m_22100_(double value) {
        if (value != baseValue) {
            baseValue = value;
            onDirty.accept(this);
        }
    }

    public Set<AttributeModifier> m_22122_() {
        // This stub hands back a mutable copy of the modifiers, where Minecraft returns an
        // immutable set. Changing the copy leaves this instance as it was.
        return new HashSet<>(modifiers.values());
    }

    public List<AttributeModifier> m_22104_(AttributeModifier.Operation operation) {
        List<AttributeModifier> out = new ArrayList<>();
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.m_22217_() == operation) out.add(modifier);
        }
        return out;
    }

    public AttributeModifier m_22111_(UUID id) {
        return modifiers.get(id);
    }

    public AttributeModifier getModifier(UUID id) {
        return m_22111_(id);
    }

    public boolean m_22109_(AttributeModifier modifier) {
        return modifiers.containsKey(modifier.m_22209_());
    }

    public void m_22118_(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        onDirty.accept(this);
    }

    public void addTransientModifier(AttributeModifier modifier) {
        m_22118_(modifier);
    }

    public void m_22125_(AttributeModifier modifier) {
        m_22118_(modifier);
        permanent.add(modifier.m_22209_());
    }

    public void m_22130_(AttributeModifier modifier) {
        m_22120_(modifier.m_22209_());
    }

    public void m_22120_(UUID id) {
        if (modifiers.remove(id) != null) {
            permanent.remove(id);
            onDirty.accept(this);
        }
    }

    public void removeModifier(UUID id) {
        m_22120_(id);
    }

    /** Base plus additions, then multiplied by the base-multipliers' sum, then by each total-multiplier. */
    public double m_22135_() {
        // Minecraft caches this value until a change marks the instance dirty. This stub
        // recomputes it on every call.
        double base = baseValue;
        for (AttributeModifier modifier : m_22104_(AttributeModifier.Operation.ADDITION)) base += modifier.m_22218_();
        double value = base;
        for (AttributeModifier modifier : m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) value += base * modifier.m_22218_();
        for (AttributeModifier modifier : m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) value *= 1.0 + modifier.m_22218_();
        return attribute.m_6740_(value);
    }

    public void m_22102_(AttributeInstance other) {
        baseValue = other.baseValue;
        modifiers.clear();
        modifiers.putAll(other.modifiers);
        permanent.clear();
        permanent.addAll(other.permanent);
        onDirty.accept(this);
    }

    public Set<UUID> permanentIds() {
        return permanent;
    }
}
