// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.attributes;

import com.google.common.collect.Multimap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;

public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Attribute, AttributeInstance> instances = new HashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    public AttributeInstance m_22146_(Attribute attribute) {
        // The dirty callback is a no-op here, so changed instances are never collected for syncing
        // as in Minecraft.
        return instances.computeIfAbsent(attribute, a -> supplier.m_22250_(i -> { }, a));
    }

    public double m_22185_(Attribute attribute) {
        AttributeInstance instance = m_22146_(attribute);
        // An attribute the supplier lacks falls back to its default here, and the base value below
        // does the same. Minecraft throws IllegalArgumentException in both cases.
        return instance != null ? instance.m_22135_() : attribute.m_22082_();
    }

    public double m_22181_(Attribute attribute) {
        AttributeInstance instance = m_22146_(attribute);
        return instance != null ? instance.m_22115_() : attribute.m_22082_();
    }

    public void m_22161_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.asMap().forEach((attribute, list) -> {
            AttributeInstance instance = instances.get(attribute);
            if (instance != null) list.forEach(instance::m_22130_);
        });
    }

    public void m_22178_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = m_22146_(attribute);
            if (instance != null) {
                instance.m_22130_(modifier);
                instance.m_22118_(modifier);
            }
        });
    }

    public void m_22159_(AttributeMap other) {
        other.instances.values().forEach(theirs -> {
            if (theirs == null) return;
            AttributeInstance mine = m_22146_(theirs.m_22099_());
            if (mine != null) mine.m_22102_(theirs);
        });
    }

    /** Saves base values and permanent modifiers, keyed by the attribute's description id. */
    public CompoundTag m_22180_() {
        // Minecraft saves a ListTag keyed by registry id, with modifiers as a list. This stub
        // writes one compound keyed by description id, and m_22168_ reads only that form.
        CompoundTag tag = new CompoundTag();
        instances.values().forEach(instance -> {
            if (instance == null) return;
            CompoundTag entry = new CompoundTag();
            entry.m_128347_("Base", instance.m_22115_());
            CompoundTag mods = new CompoundTag();
            for (AttributeModifier modifier : instance.m_22122_()) {
                if (!instance.permanentIds().contains(modifier.m_22209_())) continue;
                CompoundTag m = new CompoundTag();
                m.m_128362_("UUID", modifier.m_22209_());
                m.m_128359_("Name", modifier.m_22214_());
                m.m_128347_("Amount", modifier.m_22218_());
                m.m_128405_("Operation", modifier.m_22217_().m_22235_());
                mods.m_128365_(modifier.m_22209_().toString(), m);
            }
            entry.m_128365_("Modifiers", mods);
            tag.m_128365_(instance.m_22099_().m_22087_(), entry);
        });
        return tag;
    }

    public void m_22168_(CompoundTag tag) {
        for (Attribute attribute : supplierAttributes(tag)) {
            AttributeInstance instance = m_22146_(attribute);
            if (instance == null) continue;
            CompoundTag entry = tag.m_128469_(attribute.m_22087_());
            instance.m_22100_(entry.m_128459_("Base"));
            CompoundTag mods = entry.m_128469_("Modifiers");
            for (String key : mods.m_128431_()) {
                CompoundTag m = mods.m_128469_(key);
                AttributeModifier modifier = new AttributeModifier(m.m_128342_("UUID"), m.m_128461_("Name"),
                        m.m_128459_("Amount"), AttributeModifier.Operation.m_22236_(m.m_128451_("Operation")));
                instance.m_22130_(modifier);
                instance.m_22125_(modifier);
            }
        }
    }

    private Iterable<Attribute> supplierAttributes(CompoundTag tag) {
        java.util.List<Attribute> found = new java.util.ArrayList<>();
        for (Attribute attribute : instances.keySet()) if (tag.m_128441_(attribute.m_22087_())) found.add(attribute);
        for (Attribute attribute : supplier.attributes()) {
            if (!found.contains(attribute) && tag.m_128441_(attribute.m_22087_())) found.add(attribute);
        }
        return found;
    }
}
