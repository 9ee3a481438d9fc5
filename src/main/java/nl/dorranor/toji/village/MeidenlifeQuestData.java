/*
 * Keeps per-player Meidenlife quest progress as world saved data: a stage, a distance ridden, a
 * kill count and an armor flag for each player UUID. get() fetches the single instance from the
 * overworld's data storage. It reads that instance through load() when it exists, or else creates
 * an empty one. Save writes every entry back as a list of compounds under the same keys that
 * load() reads.
 */
package nl.dorranor.toji.village;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class MeidenlifeQuestData extends SavedData {
    /**
     * Mutable progress record. A new one starts with stage 0, 0.0 ridden, 0 kills and armor false.
     */
    public static final class Quest {
        public int stage;
        public double ridden;
        public int kills;
        public boolean armor;
    }

    private final Map<UUID, Quest> players = new HashMap<>();

    public static MeidenlifeQuestData get(MinecraftServer server) {
        // Storing in the overworld's storage means every dimension shares one quest table under
        // this fixed name.
        return server.m_129783_().m_8895_().m_164861_(
                MeidenlifeQuestData::load, MeidenlifeQuestData::new, "tojisurvival_meidenlife_quest");
    }

    public Quest quest(UUID player) {
        // Creates and keeps a zeroed Quest on first use, so callers never get null.
        return players.computeIfAbsent(player, key -> new Quest());
    }

    public Quest questIfPresent(UUID player) {
        // Unlike quest(), this creates nothing and returns null for a player with no entry.
        return players.get(player);
    }

    private static MeidenlifeQuestData load(CompoundTag tag) {
        MeidenlifeQuestData data = new MeidenlifeQuestData();
        for (Tag raw : tag.m_128437_("Players", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            // A compound without a Player UUID is skipped, because it has no key to file the quest
            // under.
            if (!entry.m_128403_("Player")) continue;
            Quest quest = new Quest();
            quest.stage = entry.m_128451_("Stage");
            quest.ridden = entry.m_128459_("Ridden");
            quest.kills = entry.m_128451_("Kills");
            quest.armor = entry.m_128471_("Armor");
            data.players.put(entry.m_128342_("Player"), quest);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Each map entry becomes one compound in the Players list, in the map's iteration order.
        players.forEach((id, quest) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", id);
            entry.m_128405_("Stage", quest.stage);
            entry.m_128347_("Ridden", quest.ridden);
            entry.m_128405_("Kills", quest.kills);
            entry.m_128379_("Armor", quest.armor);
            list.add(entry);
        });
        tag.m_128365_("Players", list);
        return tag;
    }
}
