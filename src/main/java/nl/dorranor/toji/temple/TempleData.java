/*
 * Keeps persisted, per-level records of cursed temples keyed by the packed altar position. Each
 * record tracks its encounter state, counters, timers and the entities taking part. Temples are
 * added by register and looked up either exactly with at or by proximity with near. They are
 * written to and read back from one tag list named Temples, and load rebuilds the same keys from
 * each stored altar. The state constants give the encounter phases, and active treats both
 * COUNTDOWN and WAVE as running.
 */
package nl.dorranor.toji.temple;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

public final class TempleData extends SavedData {
    public static final int QUIET = 0, COUNTDOWN = 1, WAVE = 2, CLEARED = 3;

    public static final class Temple {
        public final BlockPos altar;
        /**
         * Defaults to 24, but register overwrites it with the caller's radius on every call.
         */
        public int radius = 24;
        public int state;
        public int spawned, killed;
        /**
         * awaySince uses -1 to mean unset; reset and load both restore that value.
         */
        public long startAt, nextSpawn, awaySince = -1L;
        public boolean archSpawned, archDead, pandaFainted;
        public UUID arch, panda, leader;
        public final Set<UUID> enemies = new LinkedHashSet<>();
        public final Set<UUID> participants = new LinkedHashSet<>();

        Temple(BlockPos altar) { this.altar = altar.m_7949_(); }

        /**
         * Tests a vertical cylinder around the altar block's centre: the horizontal squared
         * distance is checked against radius squared, and the height must lie from 3 below to 18
         * above the altar. With radius 24, offsets dx 20 and dz 15 give 625, which is over 576, so
         * the entity is outside.
         */
        public boolean inside(Entity entity) {
            double dx = entity.m_20185_() - altar.m_123341_() - 0.5D;
            double dz = entity.m_20189_() - altar.m_123343_() - 0.5D;
            return dx * dx + dz * dz <= radius * radius && entity.m_20186_() >= altar.m_123342_() - 3 && entity.m_20186_() <= altar.m_123342_() + 18;
        }

        public boolean active() { return state == COUNTDOWN || state == WAVE; }

        /**
         * Returns the temple to QUIET and clears every run counter, flag, id and set, but keeps
         * the altar and radius so the same record can be started again.
         */
        void reset() {
            state = QUIET; spawned = killed = 0; nextSpawn = startAt = 0L; awaySince = -1L;
            archSpawned = archDead = pandaFainted = false;
            arch = panda = leader = null; enemies.clear(); participants.clear();
        }
    }

    /**
     * LinkedHashMap keeps registration order, so iteration and the saved list follow the order in
     * which temples were added.
     */
    private final Map<Long, Temple> temples = new LinkedHashMap<>();

    public static TempleData get(ServerLevel level) {
        return level.m_8895_().m_164861_(TempleData::load, TempleData::new, "toji_cursed_temples");
    }

    public Temple register(BlockPos altar, int radius) {
        // Registering an altar that is already known returns the existing record with its state
        // intact; only the radius changes.
        Temple temple = temples.computeIfAbsent(altar.m_121878_(), key -> new Temple(altar));
        temple.radius = radius;
        m_77762_();
        return temple;
    }

    public Temple at(BlockPos altar) { return temples.get(altar.m_121878_()); }
    public Collection<Temple> temples() { return temples.values(); }

    /**
     * Returns the temple with the smallest squared altar distance among those within range, or
     * null if none qualifies. The double cast keeps range squared from overflowing int; for
     * example, range 32 compares against 1024.
     */
    public Temple near(BlockPos at, int range) {
        return temples.values().stream()
            .filter(temple -> temple.altar.m_123331_(at) <= (double) range * range)
            .min(Comparator.comparingDouble(temple -> temple.altar.m_123331_(at))).orElse(null);
    }

    private static void uuids(CompoundTag tag, String key, Set<UUID> ids) {
        ListTag list = new ListTag(); for (UUID id : ids) list.add(NbtUtils.m_129226_(id)); tag.m_128365_(key, list);
    }

    private static void uuids(ListTag list, Set<UUID> ids) {
        for (Tag raw : list) ids.add(NbtUtils.m_129233_(raw));
    }

    private static TempleData load(CompoundTag tag) {
        TempleData data = new TempleData();
        for (Tag raw : tag.m_128437_("Temples", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            Temple temple = new Temple(BlockPos.m_122022_(entry.m_128454_("Altar")));
            temple.radius = entry.m_128451_("Radius");
            temple.state = entry.m_128451_("State");
            temple.spawned = entry.m_128451_("Spawned");
            temple.killed = entry.m_128451_("Killed");
            temple.startAt = entry.m_128454_("StartAt");
            temple.nextSpawn = entry.m_128454_("NextSpawn");
            // The presence check turns a missing entry into -1, matching the unset value; save
            // always writes it, so stored values round-trip.
            temple.awaySince = entry.m_128441_("AwaySince") ? entry.m_128454_("AwaySince") : -1L;
            temple.archSpawned = entry.m_128471_("ArchSpawned");
            temple.archDead = entry.m_128471_("ArchDead");
            temple.pandaFainted = entry.m_128471_("PandaFainted");
            // Ids are read only when present, mirroring save, which writes them only when
            // non-null.
            if (entry.m_128403_("Arch")) temple.arch = entry.m_128342_("Arch");
            if (entry.m_128403_("Panda")) temple.panda = entry.m_128342_("Panda");
            if (entry.m_128403_("Leader")) temple.leader = entry.m_128342_("Leader");
            // 11 = int array tags (UUIDs)
            uuids(entry.m_128437_("Enemies", Tag.TAG_INT_ARRAY), temple.enemies);
            uuids(entry.m_128437_("Participants", Tag.TAG_INT_ARRAY), temple.participants);
            // The key is recomputed from the loaded altar, so it matches the key that register and
            // at compute.
            data.temples.put(temple.altar.m_121878_(), temple);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Temple temple : temples.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Altar", temple.altar.m_121878_());
            entry.m_128405_("Radius", temple.radius);
            entry.m_128405_("State", temple.state);
            entry.m_128405_("Spawned", temple.spawned);
            entry.m_128405_("Killed", temple.killed);
            entry.m_128356_("StartAt", temple.startAt);
            entry.m_128356_("NextSpawn", temple.nextSpawn);
            entry.m_128356_("AwaySince", temple.awaySince);
            entry.m_128379_("ArchSpawned", temple.archSpawned);
            entry.m_128379_("ArchDead", temple.archDead);
            entry.m_128379_("PandaFainted", temple.pandaFainted);
            if (temple.arch != null) entry.m_128362_("Arch", temple.arch);
            if (temple.panda != null) entry.m_128362_("Panda", temple.panda);
            if (temple.leader != null) entry.m_128362_("Leader", temple.leader);
            uuids(entry, "Enemies", temple.enemies);
            uuids(entry, "Participants", temple.participants);
            list.add(entry);
        }
        tag.m_128365_("Temples", list);
        return tag;
    }
}
