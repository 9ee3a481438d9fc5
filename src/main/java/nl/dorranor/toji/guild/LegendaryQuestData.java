/*
 * Keeps each player's legendary quest progress as one saved data object for the whole server,
 * holding one compound tag per player keyed by boss. get returns the shared instance, quest hands
 * out the live per-boss tag, and load and m_7176_ convert the map to and from a "Players" list of
 * Player and Quests entries.
 */
package nl.dorranor.toji.guild;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-player progress for legendary-boss quests. */
public final class LegendaryQuestData extends SavedData {
    /**
     * Player UUID to a compound whose keys are boss strings and whose values are per-boss quest
     * compounds.
     */
    private final Map<UUID, CompoundTag> players = new HashMap<>();

    /**
     * Stored in the overworld's data storage, so callers in any dimension share the same instance.
     */
    public static LegendaryQuestData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                LegendaryQuestData::load, LegendaryQuestData::new, "tojisurvival_legendary_quests");
    }

    /**
     * True if any boss entry has Completed above 0; a player with no entry gives false.
     */
    public boolean anyCompleted(UUID id) {
        CompoundTag tag = players.get(id);
        if (tag == null) {
            return false;
        }
        for (String key : tag.m_128431_()) {
            if (tag.m_128469_(key).m_128451_("Completed") > 0) {
                return true;
            }
        }
        return false;
    }

    CompoundTag player(UUID id) {
        return players.computeIfAbsent(id, key -> new CompoundTag());
    }

    /**
     * Returns the live tag, so callers' edits change saved state but must mark it dirty
     * themselves; only creating a missing boss entry marks it dirty here.
     */
    CompoundTag quest(UUID player, String boss) {
        CompoundTag tag = player(player);
        if (!tag.m_128425_(boss, Tag.TAG_COMPOUND)) {
            tag.m_128365_(boss, new CompoundTag());
            m_77762_();
        }
        return tag.m_128469_(boss);
    }

    /**
     * Entries without a Player UUID are skipped, and copying the Quests tags keeps the loaded map
     * separate from the file's tag.
     */
    static LegendaryQuestData load(CompoundTag tag) {
        LegendaryQuestData data = new LegendaryQuestData();
        for (Tag raw : tag.m_128437_("Players", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            if (entry.m_128403_("Player")) {
                data.players.put(entry.m_128342_("Player"), entry.m_128469_("Quests").m_6426_());
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        players.forEach((id, quests) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", id);
            entry.m_128365_("Quests", quests.m_6426_());
            list.add(entry);
        });
        tag.m_128365_("Players", list);
        return tag;
    }
}
