// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.raid;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Raider extends Monster {
    private Raid raid;
    private int raidId;
    private int wave;
    private boolean canJoinRaid;

    public Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    /** The raid this raider fights in; after a reload it is found again by its id. */
    public Raid m_37885_() {
        if (raid == null && raidId != 0 && m_9236_() instanceof ServerLevel level) raid = level.m_8905_().m_37958_(raidId);
        return raid;
    }

    public void setCurrentRaid(Raid raid) {
        this.raid = raid;
        this.raidId = raid == null ? 0 : raid.m_37781_();
    }

    public boolean m_37886_() {
        return raid != null && raid.m_37782_();
    }

    public int m_37887_() {
        return wave;
    }

    public void setWave(int wave) {
        this.wave = wave;
    }

    public boolean canJoinRaid() {
        return canJoinRaid;
    }

    public void setCanJoinRaid(boolean canJoin) {
        this.canJoinRaid = canJoin;
    }

    public boolean m_7490_() {
        return true;
    }

    public void m_7895_(int wave, boolean unused) {
    }

    public SoundEvent m_7930_() {
        return null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Wave", wave);
        tag.m_128379_("CanJoinRaid", canJoinRaid);
        if (raidId != 0) tag.m_128405_("RaidId", raidId);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        wave = tag.m_128451_("Wave");
        canJoinRaid = tag.m_128471_("CanJoinRaid");
        raidId = tag.m_128451_("RaidId");
        raid = null;
        if (m_37885_() != null) raid.m_37713_(wave, this, null, true); // back in its wave, as when it spawned
    }
}
