/*
 * Keeps quest progress for guild towns, and for each player within a town, as saved data attached
 * to a server level. get fetches the level's instance, loading it or creating an empty one on
 * first use. town and player hand out state objects and create them when they are first asked for,
 * while the IfPresent variants and of only read. Callers change the public fields of TownState and
 * PlayerState directly. m_7176_ writes both maps under Towns and Players, keyed first by the
 * decimal town id and then by the player UUID string, and load rebuilds them from that same tree.
 */
package nl.dorranor.toji.guild;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class PersonalQuestData extends SavedData {

    /**
     * Shared quest state of one town, one instance per town id. A field with no tag in the saved
     * data comes back as zero, false or null, except herbDay and catGiftDay, which start at -1
     * both here and in load.
     */
    public static final class TownState {
        /**
         * Each cat is kept as a raw compound tag and written back as-is into the Cats list.
         */
        public final List<CompoundTag> cats = new ArrayList<>();
        public UUID horse;
        public boolean horseHealthy;
        public int witchHome;
        public UUID witch;
        public BlockPos witchHut;
        public long witchBack;
        public boolean apprentice;
        public long raidCountdown, raidDue;
        public int staffCycle;
        public boolean staffFell, staffRevived;
        public long staffRevivedAt;
        public int revivalCycle;
        public BlockPos witchSite;
        public int witchSiteTurns;
        public boolean witchHomeBuilt;
        public final List<BlockPos> herbs = new ArrayList<>();
        public long herbDay = -1;
        public long catGiftDay = -1;
        public UUID merchant;
        public UUID merchantRescuer;
        public BlockPos merchantHome;
        public boolean guildHallPatched;

        /**
         * Writes every field under its own key. Nullable UUIDs and positions are written only when
         * set, so load can tell an absent value apart from a present one. Positions are packed
         * into single longs, and Herbs goes out as one long array.
         */
        CompoundTag save() {
            CompoundTag n = new CompoundTag();
            ListTag list = new ListTag();
            list.addAll(cats);
            n.m_128365_("Cats", list);
            if (horse != null) n.m_128362_("Horse", horse);
            n.m_128379_("HorseHealthy", horseHealthy);
            n.m_128405_("WitchHome", witchHome);
            if (witch != null) n.m_128362_("Witch", witch);
            if (witchHut != null) n.m_128356_("WitchHut", witchHut.m_121878_());
            n.m_128356_("WitchBack", witchBack);
            n.m_128379_("Apprentice", apprentice);
            n.m_128356_("RaidCountdown", raidCountdown);
            n.m_128356_("RaidDue", raidDue);
            n.m_128405_("StaffCycle", staffCycle);
            n.m_128379_("StaffFell", staffFell);
            n.m_128379_("StaffRevived", staffRevived);
            n.m_128356_("StaffRevivedAt", staffRevivedAt);
            n.m_128405_("RevivalCycle", revivalCycle);
            if (witchSite != null) n.m_128356_("WitchSite", witchSite.m_121878_());
            n.m_128405_("WitchSiteTurns", witchSiteTurns);
            n.m_128379_("WitchHomeBuilt", witchHomeBuilt);
            n.m_128388_("Herbs", herbs.stream().mapToLong(BlockPos::m_121878_).toArray());
            n.m_128356_("HerbDay", herbDay);
            n.m_128356_("CatGiftDay", catGiftDay);
            // This flag is stored under a key that differs from the field name. Saves already
            // written depend on that key, so it must stay unchanged.
            n.m_128379_("GuildFix183", guildHallPatched);
            if (merchant != null) n.m_128362_("Merchant", merchant);
            if (merchantRescuer != null) n.m_128362_("MerchantRescuer", merchantRescuer);
            if (merchantHome != null) n.m_128356_("MerchantHome", merchantHome.m_121878_());
            return n;
        }

        /**
         * Mirror of save. Missing numeric and boolean keys read as 0 or false, UUIDs and positions
         * stay null unless their key exists, and herbDay and catGiftDay fall back to -1, so a save
         * without them behaves like a fresh TownState.
         */
        static TownState load(CompoundTag n) {
            TownState t = new TownState();
            // Only compound entries are read from Cats, which is what makes the cast safe to rely
            // on.
            for (Tag raw : n.m_128437_("Cats", Tag.TAG_COMPOUND)) t.cats.add((CompoundTag) raw);
            if (n.m_128403_("Horse")) t.horse = n.m_128342_("Horse");
            t.horseHealthy = n.m_128471_("HorseHealthy");
            t.witchHome = n.m_128451_("WitchHome");
            if (n.m_128403_("Witch")) t.witch = n.m_128342_("Witch");
            if (n.m_128441_("WitchHut")) t.witchHut = BlockPos.m_122022_(n.m_128454_("WitchHut"));
            t.witchBack = n.m_128454_("WitchBack");
            t.apprentice = n.m_128471_("Apprentice");
            t.raidCountdown = n.m_128454_("RaidCountdown");
            t.raidDue = n.m_128454_("RaidDue");
            t.staffCycle = n.m_128451_("StaffCycle");
            t.staffFell = n.m_128471_("StaffFell");
            t.staffRevived = n.m_128471_("StaffRevived");
            t.staffRevivedAt = n.m_128454_("StaffRevivedAt");
            t.revivalCycle = n.m_128451_("RevivalCycle");
            if (n.m_128441_("WitchSite")) t.witchSite = BlockPos.m_122022_(n.m_128454_("WitchSite"));
            t.witchSiteTurns = n.m_128451_("WitchSiteTurns");
            t.witchHomeBuilt = n.m_128471_("WitchHomeBuilt");
            // A missing Herbs key yields an empty array, which leaves the herbs list empty.
            for (long h : n.m_128467_("Herbs")) t.herbs.add(BlockPos.m_122022_(h));
            t.herbDay = n.m_128441_("HerbDay") ? n.m_128454_("HerbDay") : -1L;
            t.catGiftDay = n.m_128441_("CatGiftDay") ? n.m_128454_("CatGiftDay") : -1L;
            t.guildHallPatched = n.m_128471_("GuildFix183");
            if (n.m_128403_("Merchant")) t.merchant = n.m_128342_("Merchant");
            if (n.m_128403_("MerchantRescuer")) t.merchantRescuer = n.m_128342_("MerchantRescuer");
            if (n.m_128441_("MerchantHome")) t.merchantHome = BlockPos.m_122022_(n.m_128454_("MerchantHome"));
            return t;
        }
    }

    /**
     * Progress of one player within one town, saved under Players, then the town id, then the
     * player UUID string.
     */
    public static final class PlayerState {
        public int inn, bar;
        public BlockPos caravan;
        public boolean caravanPlaced;
        public final List<UUID> caravanFoes = new ArrayList<>();
        public int caravanTotal, caravanDefeated;
        public int raidCycle;
        public boolean raidLost, raidWon;
        public BlockPos temple;
        public boolean templeFailed, tonicGiven;
        public BlockPos swamp;
        public boolean swampFailed, hutFound;
        public boolean asked, trialWon, halfPrice, revivalReady;
        public boolean merchantRescued;

        CompoundTag save() {
            CompoundTag n = new CompoundTag();
            n.m_128405_("Inn", inn);
            n.m_128405_("Bar", bar);
            if (caravan != null) n.m_128356_("Caravan", caravan.m_121878_());
            n.m_128379_("CaravanPlaced", caravanPlaced);
            ListTag foes = new ListTag();
            // Each foe UUID becomes an int-array tag, which is why load reads CaravanFoes filtered
            // by TAG_INT_ARRAY.
            for (UUID id : caravanFoes) foes.add(NbtUtils.m_129226_(id));
            n.m_128365_("CaravanFoes", foes);
            n.m_128405_("CaravanTotal", caravanTotal);
            n.m_128405_("CaravanDefeated", caravanDefeated);
            n.m_128405_("RaidCycle", raidCycle);
            n.m_128379_("RaidLost", raidLost);
            n.m_128379_("RaidWon", raidWon);
            if (temple != null) n.m_128356_("Temple", temple.m_121878_());
            n.m_128379_("TempleFailed", templeFailed);
            n.m_128379_("TonicGiven", tonicGiven);
            if (swamp != null) n.m_128356_("Swamp", swamp.m_121878_());
            n.m_128379_("SwampFailed", swampFailed);
            n.m_128379_("HutFound", hutFound);
            n.m_128379_("Asked", asked);
            n.m_128379_("TrialWon", trialWon);
            n.m_128379_("HalfPrice", halfPrice);
            n.m_128379_("RevivalReady", revivalReady);
            n.m_128379_("MerchantRescued", merchantRescued);
            return n;
        }

        /**
         * Mirror of save. Absent positions stay null, and absent counters and flags read as 0 or
         * false.
         */
        static PlayerState load(CompoundTag n) {
            PlayerState p = new PlayerState();
            p.inn = n.m_128451_("Inn");
            p.bar = n.m_128451_("Bar");
            if (n.m_128441_("Caravan")) p.caravan = BlockPos.m_122022_(n.m_128454_("Caravan"));
            p.caravanPlaced = n.m_128471_("CaravanPlaced");
            for (Tag raw : n.m_128437_("CaravanFoes", Tag.TAG_INT_ARRAY)) p.caravanFoes.add(NbtUtils.m_129233_(raw));
            p.caravanTotal = n.m_128451_("CaravanTotal");
            p.caravanDefeated = n.m_128451_("CaravanDefeated");
            p.raidCycle = n.m_128451_("RaidCycle");
            p.raidLost = n.m_128471_("RaidLost");
            p.raidWon = n.m_128471_("RaidWon");
            if (n.m_128441_("Temple")) p.temple = BlockPos.m_122022_(n.m_128454_("Temple"));
            p.templeFailed = n.m_128471_("TempleFailed");
            p.tonicGiven = n.m_128471_("TonicGiven");
            if (n.m_128441_("Swamp")) p.swamp = BlockPos.m_122022_(n.m_128454_("Swamp"));
            p.swampFailed = n.m_128471_("SwampFailed");
            p.hutFound = n.m_128471_("HutFound");
            p.asked = n.m_128471_("Asked");
            p.trialWon = n.m_128471_("TrialWon");
            p.halfPrice = n.m_128471_("HalfPrice");
            p.revivalReady = n.m_128471_("RevivalReady");
            p.merchantRescued = n.m_128471_("MerchantRescued");
            return p;
        }
    }

    /**
     * Town id to shared town state.
     */
    private final Map<Long, TownState> towns = new HashMap<>();
    /**
     * Town id to the states of the players who have any progress in that town. Each inner map is
     * created on demand by player.
     */
    private final Map<Long, Map<UUID, PlayerState>> players = new HashMap<>();

    /**
     * Looks the data up under the name tojisurvival_personal_quests. It is built with load when
     * saved data exists and with the empty constructor otherwise, and each level keeps its own
     * copy.
     */
    public static PersonalQuestData get(ServerLevel world) {
        return world.m_8895_().m_164861_(
                PersonalQuestData::load, PersonalQuestData::new, "tojisurvival_personal_quests");
    }

    /**
     * Creates and stores an empty TownState for an unknown id, so even a read through this method
     * adds an entry that m_7176_ will write. Use townIfPresent to look without creating.
     */
    public TownState town(long id) { return towns.computeIfAbsent(id, k -> new TownState()); }

    public TownState townIfPresent(long id) { return towns.get(id); }

    /**
     * Returns the field itself, so changes made through the returned map change what gets saved.
     */
    public Map<Long, TownState> towns() { return towns; }

    /**
     * Creates both the town's inner map and the player's state when they are missing, so calling
     * it registers the player in that town.
     */
    public PlayerState player(long town, UUID player) {
        return players.computeIfAbsent(town, k -> new HashMap<>())
                .computeIfAbsent(player, k -> new PlayerState());
    }

    public PlayerState playerIfPresent(long town, UUID player) {
        var map = players.get(town);
        return map == null ? null : map.get(player);
    }

    /**
     * Scans every town for this player and returns (town id, state) pairs holding the live state
     * objects. The order follows HashMap iteration, and a player with no progress gets an empty
     * list.
     */
    public List<Map.Entry<Long, PlayerState>> of(UUID player) {
        var out = new ArrayList<Map.Entry<Long, PlayerState>>();
        players.forEach((town, map) -> { var s = map.get(player); if (s != null) out.add(Map.entry(town, s)); });
        return out;
    }

    // ------------------------------------------------------------------ persistence

    static PersonalQuestData load(CompoundTag n) {
        // Town keys are the decimal ids that m_7176_ writes with Long.toString. A key that is not
        // a number makes parseLong throw, just as a player key that is not a UUID string makes
        // fromString throw.
        PersonalQuestData d = new PersonalQuestData();
        // A missing Towns or Players section reads as an empty compound, so an empty tag yields
        // empty maps.
        CompoundTag towns = n.m_128469_("Towns");
        for (String key : towns.m_128431_()) {
            d.towns.put(Long.parseLong(key), TownState.load(towns.m_128469_(key)));
        }
        CompoundTag players = n.m_128469_("Players");
        for (String key : players.m_128431_()) {
            var map = new HashMap<UUID, PlayerState>();
            CompoundTag inner = players.m_128469_(key);
            for (String id : inner.m_128431_()) {
                map.put(UUID.fromString(id), PlayerState.load(inner.m_128469_(id)));
            }
            d.players.put(Long.parseLong(key), map);
        }
        return d;
    }

    /**
     * Writes both maps as nested compounds. Towns maps each id string to TownState.save output,
     * and Players maps each town id string to a compound keyed by player UUID string. For example,
     * town 42 with one player ends up at Players, 42, then that player's UUID.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag n) {
        CompoundTag towns = new CompoundTag();
        this.towns.forEach((id, t) -> towns.m_128365_(Long.toString(id), t.save()));
        n.m_128365_("Towns", towns);
        CompoundTag players = new CompoundTag();
        this.players.forEach((town, map) -> {
            CompoundTag inner = new CompoundTag();
            map.forEach((id, p) -> inner.m_128365_(id.toString(), p.save()));
            players.m_128365_(Long.toString(town), inner);
        });
        n.m_128365_("Players", players);
        return n;
    }
}
