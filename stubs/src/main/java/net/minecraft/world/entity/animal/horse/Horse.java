// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    private Variant variant = Variant.WHITE;
    private Markings markings = Markings.NONE;

    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    public Variant m_28554_() {
        return variant;
    }

    public void m_28464_(Variant variant) {
        this.variant = variant;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Variant", variant.m_30985_() | markings.m_30869_() << 8);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        int packed = tag.m_128451_("Variant");
        variant = Variant.byId(packed & 255);
        markings = Markings.byId(packed >> 8 & 255);
    }
}
