package nl.dorranor.toji.village;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide state for the panda quest: the gorilla flag, and every player's {@link Quest}
 * (stage, panda, school, temple) keyed by UUID.
 */
public final class PandaQuestData extends SavedData {

    // quest stages
    public static final int NONE = 0, ACTIVE = 1, DONE = 2;

    public static final class Quest {
        public int stage;
        // the player's panda, if any
        public UUID panda;
        // school key the quest is tied to
        public long school;
        // temple position; null until one is known
        public GlobalPos temple;
        public boolean realmRewardPending;
    }

    /**
     * Entries are created on demand by quest() and never removed here, so every player ever asked
     * about is written out by m_7176_.
     */
    private final Map<UUID, Quest> players = new HashMap<>();
    public boolean gorilla;

    public static PandaQuestData get(MinecraftServer server) {
        // The string is the saved file name; load reads an existing file and new starts empty, so
        // renaming it starts every quest over.
        return server.m_129783_().m_8895_()
                .m_164861_(PandaQuestData::load, PandaQuestData::new, "tojisurvival_panda_quest");
    }

    public Quest quest(UUID player) {
        // Asking creates and stores an empty Quest (stage NONE, no panda, school 0, no temple), so
        // use questIfPresent for lookups that must not add an entry.
        return players.computeIfAbsent(player, id -> new Quest());
    }

    /** Read-only peek: null when the player has no quest entry (avoids creating an
     * entry just by asking). */
    public Quest questIfPresent(UUID player) {
        return players.get(player);
    }

    /** The player with an active quest and a panda for {@code school}, or null. */
    public UUID awayWith(long school) {
        // HashMap order is unspecified, so if two players match the same school, either one may be
        // returned.
        for (var e : players.entrySet()) {
            Quest q = e.getValue();
            if (q.stage == ACTIVE && q.panda != null && q.school == school)
                return e.getKey();
        }
        return null;
    }

    private static PandaQuestData load(CompoundTag tag) {
        PandaQuestData data = new PandaQuestData();
        data.gorilla = tag.m_128471_("Gorilla");
        // Type 10 is the compound tag id, so only compound elements come back and the cast holds.
        for (Tag raw : tag.m_128437_("Players", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            if (!entry.m_128403_("Player")) continue; // skip a damaged entry, keep the rest
            Quest q = new Quest();
            q.stage = entry.m_128451_("Stage");
            q.school = entry.m_128454_("School");
            q.realmRewardPending = entry.m_128471_("RealmRewardPending");
            if (entry.m_128403_("Panda")) q.panda = entry.m_128342_("Panda");
            // The temple is rebuilt only when TempleDim exists: a dimension id string plus a
            // BlockPos packed into one long.
            if (entry.m_128441_("TempleDim"))
                q.temple = GlobalPos.m_122643_(
                        ResourceKey.m_135785_(Registries.f_256858_,
                                new ResourceLocation(entry.m_128461_("TempleDim"))),
                        BlockPos.m_122022_(entry.m_128454_("Temple")));
            // A later entry with the same player UUID replaces an earlier one.
            data.players.put(entry.m_128342_("Player"), q);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("Gorilla", gorilla);
        ListTag list = new ListTag();
        players.forEach((id, q) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", id);
            entry.m_128405_("Stage", q.stage);
            entry.m_128356_("School", q.school);
            entry.m_128379_("RealmRewardPending", q.realmRewardPending);
            if (q.panda != null) entry.m_128362_("Panda", q.panda);
            // Both temple keys are written together; load checks only TempleDim, so neither may be
            // written alone.
            if (q.temple != null) {
                entry.m_128359_("TempleDim", q.temple.m_122640_().m_135782_().toString());
                entry.m_128356_("Temple", q.temple.m_122646_().m_121878_());
            }
            list.add(entry);
        });
        tag.m_128365_("Players", list);
        return tag;
    }
}
