// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class AgeableMob extends PathfinderMob {
    protected int f_146733_;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public int m_146764_() {
        return f_146733_;
    }

    public void m_146762_(int age) {
        boolean wasBaby = m_6162_();
        this.f_146733_ = age;
        if (wasBaby != m_6162_()) m_6210_();
    }

    @Override
    public boolean m_6162_() {
        return f_146733_ < 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (!m_9236_().f_46443_ && m_6084_() && f_146733_ != 0) m_146762_(f_146733_ < 0 ? f_146733_ + 1 : f_146733_ - 1);
    }

    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        tag.m_128405_("Age", f_146733_);
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        super.m_20258_(tag);
        f_146733_ = tag.m_128451_("Age");
    }
}
