// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public class RegistryBuilder<T> {
    private ResourceLocation name;
    private boolean hasTags;

    public RegistryBuilder<T> setName(ResourceLocation name) {
        this.name = name;
        return this;
    }

    public RegistryBuilder<T> hasTags() {
        hasTags = true;
        return this;
    }

    public ResourceLocation getName() {
        return name;
    }

    public boolean getHasTags() {
        return hasTags;
    }
}
