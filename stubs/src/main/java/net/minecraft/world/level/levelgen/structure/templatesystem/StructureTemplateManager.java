// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** The templates by id, read once through the loader (the data packs' structure files). */
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> templates = new HashMap<>();
    private Function<ResourceLocation, CompoundTag> loader;

    public StructureTemplateManager() {
        this(id -> null);
    }

    public StructureTemplateManager(Function<ResourceLocation, CompoundTag> loader) {
        this.loader = loader;
    }

    /** Where template tags are read from (the data packs' structure files). */
    public void setLoader(Function<ResourceLocation, CompoundTag> loader) {
        this.loader = loader;
        templates.clear();
    }

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return templates.computeIfAbsent(id, key -> {
            CompoundTag tag = loader.apply(key);
            if (tag == null) return Optional.empty();
            StructureTemplate template = new StructureTemplate();
            template.m_74638_(tag);
            return Optional.of(template);
        });
    }

    /** The template, or a new empty one kept under the id. */
    public StructureTemplate m_230359_(ResourceLocation id) {
        Optional<StructureTemplate> found = m_230407_(id);
        if (found.isPresent()) return found.get();
        StructureTemplate blank = new StructureTemplate();
        templates.put(id, Optional.of(blank));
        return blank;
    }
}
