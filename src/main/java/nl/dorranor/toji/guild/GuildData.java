/*
 * Stores the guild's per-town state as level saved data named tojisurvival_guilds, with each town
 * keyed by its packed centre position. Towns are created through register, which reuses an
 * existing entry and calls m_77762_ only when it adds one; load rebuilds every town through that
 * same method. Each Town holds ResidentPlayer records with their Quest records, plus inn, guild
 * hall and raid fields. Each record's save writes nested tags that load reads back, with fallbacks
 * for absent keys. Changes made through the public fields trigger no m_77762_ call from this
 * class.
 */
package nl.dorranor.toji.guild;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;

import nl.dorranor.toji.village.VillageTheme;

/**
 * The guild towns: one entry per registered town, with each player's standing,
 * the inn and guild hall state, and the current raid.
 */
public final class GuildData extends SavedData {

    /** XP thresholds per level. */
    public static final int[] LEVEL_XP = {0, 100, 400, 1000, 2000, 3500};

    /** The level for a given XP total. */
    public static int level(int xp) {
        int level = 0;
        // Returns the highest index whose threshold xp reaches; e.g. 450 passes 100 and 400 but
        // not 1000, giving 2, while 5000 gives 5 and negative xp stays 0.
        for (int i = 1; i < LEVEL_XP.length; i++) if (xp >= LEVEL_XP[i]) level = i;
        return level;
    }

    /** The discount a level grants (0-25). */
    public static int discount(int level) {
        // Levels 0 and 1 give 0, 2 and 3 give 5, 4 gives 10, and 5 or more give 25; e.g. level 3
        // gives 5.
        return level >= 5 ? 25 : level >= 4 ? 10 : level >= 2 ? 5 : 0;
    }

    /** One quest's progress. */
    public static final class Quest {
        public boolean active;
        public int count;
        public int completed;
        /**
         * Long.MIN_VALUE marks a quest never claimed; load uses the same value when ClaimedDay is
         * absent.
         */
        public long claimedDay = Long.MIN_VALUE;

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128379_("Active", active);
            t.m_128405_("Count", count);
            t.m_128405_("Completed", completed);
            t.m_128356_("ClaimedDay", claimedDay);
            return t;
        }

        static Quest load(CompoundTag t) {
            Quest q = new Quest();
            q.active = t.m_128471_("Active");
            q.count = t.m_128451_("Count");
            // ClaimedDay is read before Completed because the fallback for a missing Completed
            // depends on it; a negative stored Completed is clamped to 0.
            q.claimedDay = t.m_128441_("ClaimedDay") ? t.m_128454_("ClaimedDay") : Long.MIN_VALUE;
            // Saves without "Completed" count a claimed quest as completed once.
            q.completed = t.m_128441_("Completed") ? Math.max(0, t.m_128451_("Completed"))
                : q.claimedDay == Long.MIN_VALUE ? 0 : 1;
            return q;
        }
    }

    /** One player's standing in one town. */
    public static final class ResidentPlayer {
        public int xp;
        public int raidCycle;
        public int pendingRaidKills;
        public int pendingRaidTotal;
        public boolean helpSeen;
        public boolean introDone;
        public boolean raidResolved;
        public boolean pendingRaidWon;
        public boolean bookIssued;
        public boolean guildIntro;
        /**
         * Quests are keyed by id; quest(id) inserts an empty Quest on first lookup, so merely
         * looking one up adds it to what is saved.
         */
        public final Map<String, Quest> quests = new HashMap<>();
        /** Stock day and per-listing purchase counts. */
        public long stockDay = Long.MIN_VALUE;
        /**
         * Keys are listing indices, saved as decimal string keys under Stock and parsed back on
         * load.
         */
        public final Map<Integer, Integer> purchased = new HashMap<>();
        /**
         * Written and read whole under Procedural; nothing in this class inspects its contents.
         */
        public CompoundTag procedural = new CompoundTag();

        public Quest quest(String id) { return quests.computeIfAbsent(id, k -> new Quest()); }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("XP", xp);
            t.m_128405_("RaidCycle", raidCycle);
            t.m_128405_("PendingRaidKills", pendingRaidKills);
            t.m_128405_("PendingRaidTotal", pendingRaidTotal);
            t.m_128379_("RaidResolved", raidResolved);
            t.m_128379_("PendingRaidWon", pendingRaidWon);
            t.m_128379_("HelpSeen", helpSeen);
            t.m_128379_("BookIssued", bookIssued);
            t.m_128379_("IntroDone", introDone);
            t.m_128379_("GuildIntro", guildIntro);
            t.m_128356_("StockDay", stockDay);
            CompoundTag qs = new CompoundTag();
            quests.forEach((id, q) -> qs.m_128365_(id, q.save()));
            t.m_128365_("Quests", qs);
            CompoundTag st = new CompoundTag();
            purchased.forEach((index, n) -> st.m_128405_(index.toString(), n));
            t.m_128365_("Stock", st);
            t.m_128365_("Procedural", procedural.m_6426_());
            return t;
        }

        static ResidentPlayer load(CompoundTag t) {
            ResidentPlayer p = new ResidentPlayer();
            // Only XP is clamped at 0; the raid counters are taken as stored.
            p.xp = Math.max(0, t.m_128451_("XP"));
            p.raidCycle = t.m_128451_("RaidCycle");
            p.pendingRaidKills = t.m_128451_("PendingRaidKills");
            p.pendingRaidTotal = t.m_128451_("PendingRaidTotal");
            p.raidResolved = t.m_128471_("RaidResolved");
            p.pendingRaidWon = t.m_128471_("PendingRaidWon");
            p.helpSeen = t.m_128471_("HelpSeen");
            p.bookIssued = t.m_128471_("BookIssued");
            p.introDone = t.m_128471_("IntroDone");
            p.guildIntro = t.m_128471_("GuildIntro");
            p.procedural = t.m_128469_("Procedural").m_6426_();
            p.stockDay = t.m_128441_("StockDay") ? t.m_128454_("StockDay") : Long.MIN_VALUE;
            CompoundTag qs = t.m_128469_("Quests");
            // Each key under Quests is a quest id whose compound is parsed by Quest.load.
            qs.m_128431_().forEach(id -> p.quests.put(id, Quest.load(qs.m_128469_(id))));
            CompoundTag stock = t.m_128469_("Stock");
            for (String key : stock.m_128431_()) {
                // A non-numeric key drops just that entry rather than failing the whole load.
                try { p.purchased.put(Integer.parseInt(key), stock.m_128451_(key)); }
                catch (NumberFormatException ignored) { }
            }
            return p;
        }
    }

    /** A town as the guild sees it. */
    public static final class Town {
        public final BlockPos center;
        public final BoundingBox bounds;
        public final VillageTheme theme;
        /**
         * Keyed by player UUID; player(id) creates a blank ResidentPlayer on first lookup, which
         * then gets saved.
         */
        public final Map<UUID, ResidentPlayer> players = new HashMap<>();
        public BlockPos innOrigin;
        public Rotation innRotation = Rotation.NONE;
        public boolean innRepaired;
        public int innStaffVersion;

        /** Adventurer's Guild placement; null when the town has none. */
        public BlockPos guildOrigin;
        public Rotation guildRotation = Rotation.NONE;
        public boolean guildRepaired;
        public long guildRepairedAt = -1L;
        public final Map<String, Integer> guildDelivered = new HashMap<>();
        public final Map<UUID, Integer> guildHelpers = new HashMap<>();
        public boolean guildRebuildAccepted;

        /**
         * True for any town with a guild origin, whether or not it has been repaired.
         */
        public boolean newGuild() { return guildOrigin != null; }

        /**
         * The rebuild counts as accepted once flagged, once any order has been delivered, or once
         * any resident has guildIntro set.
         */
        public boolean rebuildAccepted() {
            return guildRebuildAccepted || !guildDelivered.isEmpty()
                || players.values().stream().anyMatch(p -> p.guildIntro);
        }

        /**
         * A town without a guild origin counts as open; one with an origin is open only after
         * guildRepaired is set.
         */
        public boolean guildOpen() { return guildOrigin == null || guildRepaired; }

        // --- The raid ---
        public long raidAt = -1L;
        public final Set<UUID> raidEnemies = new HashSet<>();
        public final Set<UUID> raidDead = new HashSet<>();
        public final Map<UUID, Integer> raidKills = new HashMap<>();

        public int raidId;
        public int raidCycle;
        public int raidResult;

        Town(BlockPos center, BoundingBox bounds, VillageTheme theme) {
            // The centre passes through m_7949_ before storage; id() packs it into the key used by
            // the towns map.
            this.center = center.m_7949_();
            this.bounds = bounds;
            this.theme = theme;
        }

        /**
         * This packed value is both the key in the towns map and the Center value saved, so
         * register finds towns by the same packing.
         */
        public long id() { return center.m_121878_(); }

        public boolean contains(BlockPos pos) {
            // Only two coordinates of pos are tested, each against a pair of bounds with both
            // edges inclusive; the other coordinate is ignored.
            return pos.m_123341_() >= bounds.m_162395_() && pos.m_123341_() <= bounds.m_162399_()
                && pos.m_123343_() >= bounds.m_162398_() && pos.m_123343_() <= bounds.m_162401_();
        }

        public ResidentPlayer player(UUID id) { return players.computeIfAbsent(id, k -> new ResidentPlayer()); }

        public String name() {
            // Every theme other than MEIDENLIFE gets the Jujutsu Society label; e.g. a Meidenlife
            // town with coordinates 120 and -40 reads "Meidenlife · 120, -40".
            return (theme == VillageTheme.MEIDENLIFE ? "Meidenlife" : "Jujutsu Society")
                + " · " + center.m_123341_() + ", " + center.m_123343_();
        }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Center", id());
            // The six ints are written in constructor order so load can rebuild the box as new
            // BoundingBox(b[0], ..., b[5]).
            t.m_128385_("Bounds", new int[] {bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(), bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()});
            t.m_128359_("Theme", theme.m_7912_());
            if (innOrigin != null) {
                t.m_128356_("InnOrigin", innOrigin.m_121878_());
                t.m_128359_("InnRotation", innRotation.name());
            }
            t.m_128379_("InnRepaired", innRepaired);
            t.m_128405_("InnStaffVersion", innStaffVersion);
            // Guild fields are written only when a guild origin exists, and load reads them only
            // under that same key, so a town without one keeps the defaults.
            if (guildOrigin != null) {
                t.m_128356_("GuildOrigin", guildOrigin.m_121878_());
                t.m_128359_("GuildRotation", guildRotation.name());
                t.m_128379_("GuildRepaired", guildRepaired);
                t.m_128356_("GuildRepairedAt", guildRepairedAt);
                t.m_128379_("GuildRebuildAccepted", guildRebuildAccepted);
                CompoundTag orders = new CompoundTag();
                guildDelivered.forEach(orders::m_128405_);
                t.m_128365_("GuildDelivered", orders);
                ListTag helpers = new ListTag();
                guildHelpers.forEach((id, n) -> {
                    // Helpers and raid kills are saved as lists of Id/Count compounds because
                    // their keys are UUIDs rather than strings.
                    CompoundTag e = new CompoundTag(); e.m_128362_("Id", id); e.m_128405_("Count", n); helpers.add(e);
                });
                t.m_128365_("GuildHelpers", helpers);
            }
            ListTag ps = new ListTag();
            // Each player compound carries its UUID under Player next to its own fields; entries
            // lacking it are skipped on load.
            players.forEach((id, p) -> { CompoundTag e = p.save(); e.m_128362_("Player", id); ps.add(e); });
            t.m_128365_("Players", ps);
            t.m_128405_("Raid", raidId);
            t.m_128405_("RaidCycle", raidCycle);
            t.m_128405_("RaidResult", raidResult);
            t.m_128356_("RaidAt", raidAt);
            t.m_128365_("RaidEnemies", uuids(raidEnemies));
            t.m_128365_("RaidDead", uuids(raidDead));
            ListTag kills = new ListTag();
            raidKills.forEach((id, n) -> {
                CompoundTag e = new CompoundTag(); e.m_128362_("Id", id); e.m_128405_("Count", n); kills.add(e);
            });
            t.m_128365_("RaidKills", kills);
            return t;
        }
    }

    /**
     * Keyed by Town.id(), the packed centre position.
     */
    private final Map<Long, Town> towns = new HashMap<>();

    public static GuildData get(ServerLevel level) {
        // Loads, or creates when absent, the instance stored as tojisurvival_guilds in the data
        // storage of the given level.
        return level.m_8895_()
            .m_164861_(GuildData::load, GuildData::new, "tojisurvival_guilds");
    }

    public Collection<Town> towns() { return towns.values(); }
    public Town town(long id) { return towns.get(id); }

    /** Which town's footprint holds this position, if any. */
    public Town at(BlockPos pos) {
        // Returns the first town that contains pos; when footprints overlap, the HashMap's
        // iteration order decides which one.
        for (Town town : towns.values()) if (town.contains(pos)) return town;
        return null;
    }

    /** Registers a town, or returns the one already registered at this center. */
    public Town register(BlockPos center, BoundingBox bounds, VillageTheme theme) {
        // A town already registered at this centre keeps its original bounds and theme even when
        // different ones are passed.
        Town town = towns.get(center.m_121878_());
        if (town == null) {
            town = new Town(center, bounds, theme);
            towns.put(town.id(), town);
            m_77762_();
        }
        return town;
    }

    public static GuildData load(CompoundTag tag) {
        GuildData data = new GuildData();
        for (Tag raw : tag.m_128437_("Towns", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) raw;
            int[] b = t.m_128465_("Bounds");
            // A town whose Bounds array is not exactly six ints is skipped entirely, along with
            // its players and raid state.
            if (b.length != 6) continue;
            // Going through register means two entries with the same Center merge into the first
            // town read, with the later entry's fields loaded over it.
            Town town = data.register(BlockPos.m_122022_(t.m_128454_("Center")),
                new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]),
                VillageTheme.saved(t.m_128461_("Theme")));
            for (Tag rawPlayer : t.m_128437_("Players", Tag.TAG_COMPOUND)) {
                CompoundTag e = (CompoundTag) rawPlayer;
                if (e.m_128403_("Player")) town.players.put(e.m_128342_("Player"), ResidentPlayer.load(e));
            }
            if (t.m_128441_("InnOrigin")) {
                town.innOrigin = BlockPos.m_122022_(t.m_128454_("InnOrigin"));
                // An unknown rotation name keeps the default Rotation.NONE.
                try { town.innRotation = Rotation.valueOf(t.m_128461_("InnRotation")); }
                catch (IllegalArgumentException ignored) { }
            }
            town.innRepaired = t.m_128471_("InnRepaired");
            town.innStaffVersion = t.m_128451_("InnStaffVersion");
            if (t.m_128441_("GuildOrigin")) {
                town.guildOrigin = BlockPos.m_122022_(t.m_128454_("GuildOrigin"));
                try { town.guildRotation = Rotation.valueOf(t.m_128461_("GuildRotation")); }
                catch (IllegalArgumentException ignored) { }
                town.guildRepaired = t.m_128471_("GuildRepaired");
                town.guildRepairedAt = t.m_128441_("GuildRepairedAt") ? t.m_128454_("GuildRepairedAt") : -1L;
                town.guildRebuildAccepted = t.m_128471_("GuildRebuildAccepted");
                CompoundTag orders = t.m_128469_("GuildDelivered");
                // Delivered counts and helper counts are clamped at 0 when read.
                for (String key : orders.m_128431_()) town.guildDelivered.put(key, Math.max(0, orders.m_128451_(key)));
                for (Tag ht : t.m_128437_("GuildHelpers", Tag.TAG_COMPOUND)) {
                    CompoundTag e = (CompoundTag) ht; if (e.m_128403_("Id")) town.guildHelpers.put(e.m_128342_("Id"), Math.max(0, e.m_128451_("Count")));
                }
            }
            town.raidId = t.m_128451_("Raid");
            town.raidCycle = t.m_128451_("RaidCycle");
            town.raidResult = t.m_128451_("RaidResult");
            town.raidAt = t.m_128441_("RaidAt") ? t.m_128454_("RaidAt") : -1L;
            readUuids(t.m_128437_("RaidEnemies", Tag.TAG_COMPOUND), town.raidEnemies);
            readUuids(t.m_128437_("RaidDead", Tag.TAG_COMPOUND), town.raidDead);
            for (Tag kt : t.m_128437_("RaidKills", Tag.TAG_COMPOUND)) {
                CompoundTag e = (CompoundTag) kt; if (e.m_128403_("Id")) town.raidKills.put(e.m_128342_("Id"), e.m_128451_("Count"));
            }
        }
        return data;
    }

    /**
     * Writes every town as one list under Towns, the key load reads.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        towns.values().forEach(t -> list.add(t.save()));
        tag.m_128365_("Towns", list);
        return tag;
    }

    private static ListTag uuids(Set<UUID> ids) {
        ListTag list = new ListTag();
        // Each UUID is wrapped in its own compound under Id so the list can be read back as
        // compounds.
        ids.forEach(id -> { CompoundTag e = new CompoundTag(); e.m_128362_("Id", id); list.add(e); });
        return list;
    }

    private static void readUuids(ListTag tags, Set<UUID> out) {
        for (Tag raw : tags) {
            CompoundTag e = (CompoundTag) raw;
            // Entries without an Id are skipped.
            if (e.m_128403_("Id")) out.add(e.m_128342_("Id"));
        }
    }
}
