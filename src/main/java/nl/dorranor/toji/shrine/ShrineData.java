/*
 * Keeps per-level shrine fight state as SavedData, mapping each altar's packed block position to
 * one Arena. get loads or creates the instance, and register and at look arenas up by altar. near
 * picks the closest altar within a range, and load and the save override convert the whole map to
 * and from an Arenas list tag. register calls m_77762_ whenever it adds an arena or changes a
 * radius; callers who change Arena fields directly bypass that call.
 */
package nl.dorranor.toji.shrine;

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
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved state of every cursed shrine in a level: who is fighting it, what is
 * left to kill, and where the trial stands.
 */
public final class ShrineData extends SavedData {

    /** One shrine, one fight. */
    public static final class Arena {
        public final BlockPos altar;
        /** Radius of the ring around the altar. */
        public int radius = 8;
        /** The player tied to the current fight. */
        public UUID player;
        /** Current wave, 0 to 3. */
        public int wave;
        public boolean open;
        public boolean revealed;
        /** The current wave's enemies, by entity id. */
        public final Set<UUID> enemies = new LinkedHashSet<>();
        public int total;
        /** When the next wave comes. */
        public long nextWave;
        /** The trial is done. */
        public boolean cleared;
        public long startAt;
        /** Since when the player has been out of the ring, or -1. */
        public long awaySince = -1L;
        /** Time of the last kill. */
        public long lastKill;

        Arena(BlockPos altar) {
            this.altar = altar.m_7949_();
        }

        /**
         * Uses a horizontal circle centred on the middle of the altar block (hence the 0.5
         * offsets) and a vertical band from 2 below to 13 above the altar. With radius 8, a point
         * 6 across and 6 along gives 36 + 36 = 72 > 64, so it is outside.
         */
        public boolean inside(Entity p) {
            double dx = p.m_20185_() - altar.m_123341_() - 0.5D;
            double dz = p.m_20189_() - altar.m_123343_() - 0.5D;
            return dx * dx + dz * dz <= radius * radius
                    && p.m_20186_() >= altar.m_123342_() - 2 && p.m_20186_() <= altar.m_123342_() + 13;
        }
    }

    /**
     * The key is the altar's packed long position, so registering the same block twice returns one
     * shared Arena; LinkedHashMap keeps save order the same as registration order.
     */
    private final Map<Long, Arena> arenas = new LinkedHashMap<>();

    public static ShrineData get(ServerLevel world) {
        // The data is stored under the name toji_cursed_shrines, using load to read saved data and
        // the constructor when none exists.
        return world.m_8895_().m_164861_(ShrineData::load, ShrineData::new, "toji_cursed_shrines");
    }

    /**
     * An altar that is already known returns its existing Arena untouched; only adding a new one
     * calls m_77762_.
     */
    public Arena register(BlockPos altar) {
        Arena a = arenas.get(altar.m_121878_());
        if (a != null) {
            return a;
        }
        a = new Arena(altar);
        arenas.put(altar.m_121878_(), a);
        m_77762_();
        return a;
    }

    /** Register a shrine with a given ring radius. */
    public Arena register(BlockPos altar, int radius) {
        // A changed radius on an existing arena also calls m_77762_; an equal radius leaves the
        // data as it was.
        Arena a = register(altar);
        if (a.radius != radius) {
            a.radius = radius;
            m_77762_();
        }
        return a;
    }

    /**
     * Returns null for an altar that was never registered.
     */
    public Arena at(BlockPos altar) {
        return arenas.get(altar.m_121878_());
    }

    public Collection<Arena> arenas() {
        return arenas.values();
    }

    /** The nearest shrine within range of a position, or null. */
    public Arena near(BlockPos pos, int range) {
        // Both the filter and the ordering use squared distance, so range is compared as range *
        // range. The result is null when no arena is in range, including when none are registered.
        return arenas.values().stream()
                .filter(a -> a.altar.m_123331_(pos) <= range * range)
                .min(Comparator.comparingDouble(a -> a.altar.m_123331_(pos)))
                .orElse(null);
    }

    /**
     * Rebuilds the map through register, one arena per compound in the Arenas list, and then
     * overwrites each arena's fields from its tag.
     */
    private static ShrineData load(CompoundTag tag) {
        ShrineData data = new ShrineData();
        for (Tag raw : tag.m_128437_("Arenas", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) raw;
            Arena a = data.register(BlockPos.m_122022_(t.m_128454_("Altar")));
            // A stored radius of 30 loads as 20 and 3 loads as 6; a missing key gives 8, the same
            // as the field's default.
            a.radius = t.m_128441_("Radius") ? Math.max(6, Math.min(20, t.m_128451_("Radius"))) : 8;
            a.lastKill = t.m_128454_("LastKill");
            a.revealed = t.m_128471_("Revealed");
            // Wave is clamped to 0 to 3, so a stored 5 loads as 3.
            a.wave = Math.max(0, Math.min(3, t.m_128451_("Wave")));
            a.open = t.m_128471_("Open");
            a.total = t.m_128451_("Total");
            a.nextWave = t.m_128454_("NextWave");
            a.cleared = t.m_128471_("Cleared");
            a.startAt = t.m_128454_("StartAt");
            // The save method always writes AwaySince, so the -1 fallback only applies to tags
            // that lack the key.
            a.awaySince = t.m_128441_("AwaySince") ? t.m_128454_("AwaySince") : -1L;
            if (t.m_128403_("Player")) {
                a.player = t.m_128342_("Player");
            }
            // Each enemy is a compound holding an Id entry; compounds without one are skipped.
            for (Tag id : t.m_128437_("Enemies", Tag.TAG_COMPOUND)) {
                CompoundTag e = (CompoundTag) id;
                if (e.m_128403_("Id")) {
                    a.enemies.add(e.m_128342_("Id"));
                }
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Arena a : arenas.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Altar", a.altar.m_121878_());
            t.m_128405_("Wave", a.wave);
            t.m_128356_("LastKill", a.lastKill);
            t.m_128379_("Revealed", a.revealed);
            // The radius is saved as it is, but load clamps it to 6 to 20, so a radius set outside
            // that range at runtime comes back changed after a reload.
            t.m_128405_("Radius", a.radius);
            t.m_128379_("Open", a.open);
            t.m_128405_("Total", a.total);
            t.m_128356_("NextWave", a.nextWave);
            t.m_128379_("Cleared", a.cleared);
            t.m_128356_("StartAt", a.startAt);
            t.m_128356_("AwaySince", a.awaySince);
            if (a.player != null) {
                t.m_128362_("Player", a.player);
            }
            ListTag ids = new ListTag();
            for (UUID id : a.enemies) {
                CompoundTag e = new CompoundTag();
                e.m_128362_("Id", id);
                ids.add(e);
            }
            t.m_128365_("Enemies", ids);
            list.add(t);
        }
        tag.m_128365_("Arenas", list);
        return tag;
    }
}
