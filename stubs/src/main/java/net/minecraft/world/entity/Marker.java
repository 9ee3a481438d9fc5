// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class Marker extends Entity {
    private CompoundTag data = new CompoundTag();

    public Marker(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        data = tag.m_128469_("data");
        super.m_7378_(tag);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("data", data.m_6426_());
        super.m_7380_(tag);
    }
}
