// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
        this.type = type;
        this.stack = stack;
    }

    /** getItem */
    public ItemStack m_123718_() { return stack; }

    @Override
    public ParticleType<ItemParticleOption> m_6012_() { return type; }

    @Override
    public String toString() { return "item " + stack; }
}
