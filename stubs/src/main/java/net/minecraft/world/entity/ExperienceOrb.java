// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.f_20570_, level);
        m_6034_(x, y, z);
        this.value = value;
    }

    /** Drops the experience as orbs of at most 2477 points each. */
    public static void m_147082_(ServerLevel level, Vec3 at, int amount) {
        while (amount > 0) {
            int part = Math.min(amount, 2477);
            amount -= part;
            level.m_7967_(new ExperienceOrb(level, at.f_82479_, at.f_82480_, at.f_82481_, part));
        }
    }

    /** A player touches it: the player gets its experience, and it is gone. */
    @Override
    public void m_6123_(net.minecraft.world.entity.player.Player player) {
        if (m_9236_().f_46443_ || m_213877_()) return;
        player.m_6756_(value);
        m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Value", value);
        super.m_7380_(tag);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        value = tag.m_128451_("Value");
        super.m_7378_(tag);
    }
}
