// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.raid;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.Level;

/**
 * Keeps a raid's state, saves it to NBT and ticks it; when no raider lives, the next wave's
 * numbers are counted for each type, but no raider is spawned.
 */
public class Raid {
    private static final int MAX_BAD_OMEN_LEVEL = 5;
    private final int id;
    private final ServerLevel level;
    private BlockPos center;
    private int badOmenLevel;
    private int groupsSpawned;
    private final int f_37686_;
    private Status status = Status.ONGOING;
    private boolean active;
    private long ticksActive;
    private float progress;
    private final Map<Integer, Set<Raider>> groupRaiders = new HashMap<>();

    public Raid(int id, ServerLevel level, BlockPos center) {
        this.id = id;
        this.level = level;
        this.center = center;
        this.active = true;
        this.f_37686_ = groupsFor(level);
    }

    public Raid(ServerLevel level, CompoundTag tag) {
        this.level = level;
        this.id = tag.m_128451_("Id");
        this.center = new BlockPos(tag.m_128451_("CX"), tag.m_128451_("CY"), tag.m_128451_("CZ"));
        this.badOmenLevel = tag.m_128451_("BadOmenLevel");
        this.groupsSpawned = tag.m_128451_("GroupsSpawned");
        this.f_37686_ = tag.m_128441_("NumGroups") ? tag.m_128451_("NumGroups") : groupsFor(level);
        this.status = Status.valueOf(tag.m_128461_("Status"));
        this.active = tag.m_128471_("Active");
        this.ticksActive = tag.m_128454_("TicksActive");
    }

    private static int groupsFor(ServerLevel level) {
        Difficulty difficulty = level.m_46791_();
        // Peaceful falls through to 5 here, whereas Minecraft's Raid gives it no groups.
        return difficulty == Difficulty.EASY ? 3 : difficulty == Difficulty.HARD ? 7 : 5;
    }

    public CompoundTag save(CompoundTag tag) {
        tag.m_128405_("Id", id);
        tag.m_128405_("CX", center.m_123341_());
        tag.m_128405_("CY", center.m_123342_());
        tag.m_128405_("CZ", center.m_123343_());
        tag.m_128405_("BadOmenLevel", badOmenLevel);
        tag.m_128405_("GroupsSpawned", groupsSpawned);
        tag.m_128405_("NumGroups", f_37686_);
        tag.m_128359_("Status", status.name());
        tag.m_128379_("Active", active);
        tag.m_128356_("TicksActive", ticksActive);
        return tag;
    }

    public int m_37781_() {
        return id;
    }

    public Level m_37769_() {
        return level;
    }

    public BlockPos m_37780_() {
        return center;
    }

    private void setCenter(BlockPos center) {
        this.center = center;
    }

    public boolean m_37782_() {
        return active;
    }

    public boolean m_37706_() {
        return status == Status.STOPPED;
    }

    public boolean m_37762_() {
        return status == Status.VICTORY || status == Status.LOSS;
    }

    public boolean m_37767_() {
        return status == Status.VICTORY;
    }

    public int m_37771_() {
        return groupsSpawned;
    }

    public int m_37772_() {
        return MAX_BAD_OMEN_LEVEL;
    }

    public void m_150218_(int badOmenLevel) {
        this.badOmenLevel = badOmenLevel;
    }

    public Set<Raider> m_150221_() {
        Set<Raider> all = new HashSet<>();
        for (Set<Raider> group : groupRaiders.values()) all.addAll(group);
        return all;
    }

    /** Adds the raider to the wave; a raider not yet in the level is placed at pos and spawned. */
    public void m_37713_(int wave, Raider raider, BlockPos pos, boolean recruited) {
        groupRaiders.computeIfAbsent(wave, w -> new HashSet<>()).add(raider);
        raider.setCurrentRaid(this);
        raider.setWave(wave);
        raider.setCanJoinRaid(true);
        if (!recruited) {
            raider.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D, pos.m_123343_() + 0.5D);
            level.m_7967_(raider);
        }
    }

    /**
     * This stub ignores wanderAway.
     */
    public void m_37740_(Raider raider, boolean wanderAway) {
        Set<Raider> group = groupRaiders.get(raider.m_37887_());
        if (group != null) group.remove(raider);
        raider.setCurrentRaid(null);
    }

    /** The bar shows the share of the current raiders' health that is left. */
    public void m_37776_() {
        float health = 0.0F;
        float max = 0.0F;
        for (Raider raider : m_150221_()) {
            health += raider.m_21223_();
            max += raider.m_21233_();
        }
        progress = max <= 0.0F ? 0.0F : health / max;
    }

    public float progress() {
        return progress;
    }

    private int liveRaiders() {
        int live = 0;
        for (Raider raider : m_150221_()) {
            if (raider.m_6084_()) live++;
            else m_37740_(raider, false);
        }
        return live;
    }

    private boolean hasBonusWave() {
        return badOmenLevel > 1;
    }

    private boolean hasMoreWaves() {
        return groupsSpawned < f_37686_ + (hasBonusWave() ? 1 : 0);
    }

    /**
     * One server tick: a raid with no player near (its centre not ticking) waits; one without a
     * village or defenders stops; waves follow each other until none is left, each where a spot is found.
     */
    public void tick() {
        // Unlike Minecraft, this tick has no peaceful stop, no time limit and no countdown before
        // a wave: the next one comes on the tick the last raider is gone.
        if (m_37706_() || m_37762_()) return;
        active = level.m_143340_(center);
        if (!active) return;
        ticksActive++;
        if (!level.isVillage(center)) {
            if (groupsSpawned > 0) status = Status.LOSS;
            else status = Status.STOPPED;
            active = false;
            return;
        }
        int live = liveRaiders();
        if (live == 0) {
            if (hasMoreWaves()) {
                BlockPos pos = findRandomSpawnPos(groupsSpawned, 0);
                if (pos != null) spawnGroup(pos);
            } else {
                status = Status.VICTORY;
                active = false;
            }
        }
        m_37776_();
    }

    /**
     * Returns a point 32 blocks out at the centre's height with no check of the ground, so it is
     * never null, unlike Minecraft's search, which can fail.
     */
    private BlockPos findRandomSpawnPos(int groupIndex, int inflation) {
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        int distance = 32 + inflation;
        return center.m_7918_((int) Math.round(Math.cos(angle) * distance), 0, (int) Math.round(Math.sin(angle) * distance));
    }

    private void spawnGroup(BlockPos pos) {
        groupsSpawned++;
        boolean bonus = groupsSpawned > f_37686_;
        for (RaiderType type : RaiderType.values()) {
            // Counted for each type; the stand-in has no entity types for vanilla raiders to spawn.
            int count = getDefaultNumSpawns(type, groupsSpawned, bonus)
                    + getPotentialBonusSpawns(type, level.f_46441_, groupsSpawned, level.m_6436_(pos), bonus);
            type.lastCount = count;
        }
    }

    private int getDefaultNumSpawns(RaiderType type, int wave, boolean bonus) {
        int index = bonus ? f_37686_ : wave;
        return type.spawnsPerWave[Math.min(index, type.spawnsPerWave.length - 1)];
    }

    /**
     * Ignores type, wave and difficulty, which Minecraft's Raid uses; here a bonus wave gets 0 or
     * 1 extra of every type.
     */
    private int getPotentialBonusSpawns(RaiderType type, RandomSource random, int wave, DifficultyInstance difficulty, boolean bonus) {
        return bonus ? random.m_188503_(2) : 0;
    }

    private enum Status {
        ONGOING, VICTORY, LOSS, STOPPED
    }

    public enum RaiderType {
        VINDICATOR(0, 0, 2, 0, 1, 4, 2, 5),
        EVOKER(0, 0, 0, 0, 0, 1, 1, 2),
        PILLAGER(0, 4, 3, 3, 4, 4, 4, 2),
        WITCH(0, 0, 0, 0, 3, 0, 0, 1),
        RAVAGER(0, 0, 0, 1, 0, 1, 0, 2);

        private final int[] spawnsPerWave;
        private int lastCount;

        RaiderType(int... spawnsPerWave) {
            this.spawnsPerWave = spawnsPerWave;
        }
    }
}
