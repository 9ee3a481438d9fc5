// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid fluid;
    private final boolean source;
    private final int amount;

    public FluidState(Fluid fluid, boolean source, int amount) {
        this.fluid = fluid;
        this.source = source;
        this.amount = amount;
    }

    public boolean m_76178_() {
        return fluid == Fluids.EMPTY;
    }

    public boolean isEmpty() {
        return m_76178_();
    }

    public boolean m_76170_() {
        return source && !m_76178_();
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.m_205067_(tag);
    }

}
