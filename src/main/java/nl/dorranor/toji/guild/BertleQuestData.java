/*
 * Persists Bertle's expedition as saved data: a Quest per player, camps in insertion order and a
 * set of failed camp ids. Each Quest holds accepted and done flags, Sub stage and kill counts per
 * key, and located positions. get fetches the instance by name from the server's data storage,
 * built with load or the empty constructor. Quests are created on demand by quest, camps are added
 * or replaced with addCamp, and m_7176_ writes everything back in the same tag layout that load
 * reads.
 */
package nl.dorranor.toji.guild;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved state of Bertle's expedition: each player's quest progress, the camps, and the ids of
 * failed camps.
 */
public final class BertleQuestData extends SavedData {

    /** Stages of a quest objective */
    public static final int NONE = 0, ACTIVE = 1, DONE = 2;

    /** One quest objective: its stage and kill count */
    public static final class Sub {
        /**
         * stage holds NONE, ACTIVE or DONE, and kills is a running count; load and m_7176_ carry
         * both as ints.
         */
        public int stage, kills;
    }

    /**
     * One player's progress. cleared looks Sub entries up by dungeon key, and located maps keys to
     * remembered positions.
     */
    public static final class Quest {
        public boolean accepted, done;
        public final Map<String, Sub> subs = new HashMap<>();
        public final Map<String, GlobalPos> located = new HashMap<>();

        public Sub sub(String key) {
            // Creates and stores an empty Sub on first use, so even a read through here adds an
            // entry that m_7176_ will write; stage avoids that.
            return this.subs.computeIfAbsent(key, k -> new Sub());
        }

        public int stage(String key) {
            Sub sub = this.subs.get(key);
            // A missing objective reads as NONE without being created.
            return sub == null ? NONE : sub.stage;
        }

        /** How many dungeons are cleared */
        public int cleared() {
            int cleared = 0;
            // Only dungeons in BertleDungeons.ALL count, so Sub entries under other keys never
            // raise the total, which is at most eight.
            for (BertleDungeons.Dungeon dungeon : BertleDungeons.ALL) {
                if (this.stage(dungeon.key()) == DONE) {
                    cleared++;
                }
            }
            return cleared;
        }
    }

    /** A camp at a dungeon: its position, whether it is on water, and the area it covers */
    public static final class Camp {
        public final String id;
        public final String dungeon;
        public final GlobalPos pos;
        public final boolean water;
        public final BoundingBox box;
        /** UUID of this camp's Bertle, if known */
        public UUID bertle;

        Camp(String id, String dungeon, GlobalPos pos, boolean water, BoundingBox box) {
            this.id = id;
            this.dungeon = dungeon;
            this.pos = pos;
            this.water = water;
            this.box = box;
        }
    }

    private final Map<UUID, Quest> players = new HashMap<>();
    /**
     * LinkedHashMap keeps camps in the order first added, and camps() and m_7176_ iterate in that
     * order; re-adding an id keeps its original place.
     */
    private final Map<String, Camp> camps = new LinkedHashMap<>();
    /** Camp ids marked as failed; adding a camp clears its mark */
    private final Set<String> failed = new HashSet<>();
    public boolean started;

    public static BertleQuestData get(MinecraftServer server) {
        // Stored under the name tojisurvival_bertle_expedition in the m_8895_ storage of the level
        // from m_129783_, with load and the constructor passed as the two factories.
        return server.m_129783_().m_8895_().m_164861_(BertleQuestData::load, BertleQuestData::new, "tojisurvival_bertle_expedition");
    }

    public Quest quest(UUID player) {
        // Creates and keeps an empty Quest for an unseen player; questIfPresent is the lookup that
        // returns null instead.
        return players.computeIfAbsent(player, k -> new Quest());
    }

    public Quest questIfPresent(UUID player) {
        return players.get(player);
    }

    public Camp camp(String id) {
        return camps.get(id);
    }

    public Collection<Camp> camps() {
        return camps.values();
    }

    public Camp addCamp(String id, String dungeon, GlobalPos pos, boolean water, BoundingBox box) {
        Camp camp = new Camp(id, dungeon, pos, water, box);
        // A put on an existing id replaces that Camp and drops its bertle UUID; the failed mark
        // for the id is cleared with it.
        this.camps.put(id, camp);
        this.failed.remove(id);
        this.m_77762_();
        return camp;
    }

    public boolean failed(String id) {
        return this.failed.contains(id);
    }

    public void fail(String id) {
        // Set.add returns false for an id already marked, so m_77762_ runs only when the set
        // actually changes.
        if (this.failed.add(id)) {
            this.m_77762_();
        }
    }

    private static GlobalPos pos(CompoundTag tag) {
        // Reads the Dim and Pos entries that put writes: the dimension id as text and the block
        // position packed into one long.
        return GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("Dim"))), BlockPos.m_122022_(tag.m_128454_("Pos")));
    }

    private static void put(CompoundTag tag, GlobalPos pos) {
        tag.m_128359_("Dim", pos.m_122640_().m_135782_().toString());
        tag.m_128356_("Pos", pos.m_122646_().m_121878_());
    }

    private static BertleQuestData load(CompoundTag tag) {
        BertleQuestData data = new BertleQuestData();
        data.started = tag.m_128471_("Started");
        for (Tag raw : tag.m_128437_("Players", Tag.TAG_COMPOUND)) {
            CompoundTag player = (CompoundTag) raw;
            // Entries without a Player UUID are skipped, since the players map is keyed by it.
            if (!player.m_128403_("Player")) {
                continue;
            }
            Quest quest = new Quest();
            quest.accepted = player.m_128471_("Accepted");
            quest.done = player.m_128471_("Done");
            CompoundTag subs = player.m_128469_("Subs");
            for (String key : subs.m_128431_()) {
                CompoundTag sub = subs.m_128469_(key);
                // Goes through sub so each stored key gets a fresh Sub before its values are
                // filled in.
                Sub it = quest.sub(key);
                it.stage = sub.m_128451_("Stage");
                it.kills = sub.m_128451_("Kills");
            }
            CompoundTag located = player.m_128469_("Located");
            for (String key : located.m_128431_()) {
                quest.located.put(key, pos(located.m_128469_(key)));
            }
            data.players.put(player.m_128342_("Player"), quest);
        }
        for (Tag raw : tag.m_128437_("Camps", Tag.TAG_COMPOUND)) {
            CompoundTag camp = (CompoundTag) raw;
            // A missing Box reads as an array whose length is not 6, as does one of any other
            // size, and that selects the fallback below.
            int[] cube = camp.m_128465_("Box");
            GlobalPos pos = pos(camp);
            // Without a stored box, fall back to 48 blocks around the camp position
            BoundingBox box = cube.length == 6 ? new BoundingBox(cube[0], cube[1], cube[2], cube[3], cube[4], cube[5]) : new BoundingBox(pos.m_122646_()).m_191961_(48);
            // The camp is keyed by its stored Id below, so if a save holds the same id twice, the
            // later entry wins.
            Camp it = new Camp(camp.m_128461_("Id"), camp.m_128461_("Dungeon"), pos, camp.m_128471_("Water"), box);
            if (camp.m_128403_("Bertle")) {
                it.bertle = camp.m_128342_("Bertle");
            }
            data.camps.put(it.id, it);
        }
        for (Tag raw : tag.m_128437_("Failed", Tag.TAG_STRING)) {
            // m_7916_ yields the text of each string entry.
            data.failed.add(raw.m_7916_());
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("Started", this.started);
        ListTag players = new ListTag();
        // Each player becomes one compound in the Players list, with its UUID under Player as load
        // requires.
        this.players.forEach((id, quest) -> {
            CompoundTag player = new CompoundTag();
            player.m_128362_("Player", id);
            player.m_128379_("Accepted", quest.accepted);
            player.m_128379_("Done", quest.done);
            CompoundTag subs = new CompoundTag();
            quest.subs.forEach((key, sub) -> {
                CompoundTag it = new CompoundTag();
                it.m_128405_("Stage", sub.stage);
                it.m_128405_("Kills", sub.kills);
                subs.m_128365_(key, it);
            });
            player.m_128365_("Subs", subs);
            CompoundTag located = new CompoundTag();
            quest.located.forEach((key, pos) -> {
                CompoundTag coords = new CompoundTag();
                put(coords, pos);
                located.m_128365_(key, coords);
            });
            player.m_128365_("Located", located);
            players.add(player);
        });
        tag.m_128365_("Players", players);
        ListTag camps = new ListTag();
        for (Camp camp : this.camps.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Id", camp.id);
            entry.m_128359_("Dungeon", camp.dungeon);
            put(entry, camp.pos);
            entry.m_128379_("Water", camp.water);
            // Six ints in the order that load's BoundingBox constructor takes them, so a saved box
            // reads back unchanged.
            entry.m_128385_("Box", new int[]{camp.box.m_162395_(), camp.box.m_162396_(), camp.box.m_162398_(), camp.box.m_162399_(), camp.box.m_162400_(), camp.box.m_162401_()});
            // bertle is optional, and load restores it only when the Bertle key exists.
            if (camp.bertle != null) {
                entry.m_128362_("Bertle", camp.bertle);
            }
            camps.add(entry);
        }
        tag.m_128365_("Camps", camps);
        ListTag failed = new ListTag();
        for (String id : this.failed) {
            failed.add(StringTag.m_129297_(id));
        }
        tag.m_128365_("Failed", failed);
        return tag;
    }
}
