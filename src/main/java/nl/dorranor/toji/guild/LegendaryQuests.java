/*
 * Runs legendary boss contracts for the guild desk. Each player has one quest tag per boss in
 * LegendaryQuestData, holding flags such as Active, Ready, Located and SearchFailed. Desk actions
 * accept, repeat, abandon, claim or re-scout a contract and change those flags. The server tick
 * then runs a single dungeon search for an active, unlocated contract and stores the found
 * location. Damage events record attackers on the boss entity, and the boss's death marks each
 * matching participant's quest Ready. Claiming at a desk pays out the pre-rolled rewards and town
 * XP.
 */
package nl.dorranor.toji.guild;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.village.VillageLocator;
import nl.dorranor.toji.village.VillageStructureLookup;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class LegendaryQuests {
    /**
     * Base of the legendary desk action ids: each boss owns STRIDE consecutive ids, and operations
     * 0 to 5 are used. For example, boss 2 with operation 3 gives 800_000_000 + 16 + 3 =
     * 800_000_019, and decoding 19 gives 19 / 8 = 2 and 19 % 8 = 3.
     */
    private static final int ACTION = 800_000_000;
    private static final int STRIDE = 8;
    /**
     * Key in the boss entity's persistent data under which attacking players are recorded, keyed
     * by UUID string.
     */
    private static final String PARTICIPANTS = "TojiLegendaryParticipants";
    /**
     * The only dungeon search in progress on the server, or null when idle; tick starts no new
     * search while this is set.
     */
    private static Search search;

    private static LegendaryQuestData data(ServerPlayer player) {
        return LegendaryQuestData.get(player.server);
    }

    private static CompoundTag state(ServerPlayer player, int boss) {
        return data(player).quest(player.getUUID(), LegendaryBosses.ALL.get(boss).id());
    }

    // Encodes a boss index and an operation into a desk action id.
    private static int action(int index, int operation) {
        return ACTION + index * STRIDE + operation;
    }

    /**
     * A boss counts only when its entity id is registered; rows skip unregistered bosses, and desk
     * actions for them change nothing.
     */
    private static boolean available(int index) {
        return ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation(LegendaryBosses.ALL.get(index).id()));
    }

    private static void tell(ServerPlayer player, String text) {
        player.sendSystemMessage(Component.literal(text));
    }

    /**
     * Reads the packed position written with BlockPos.asLong when a search succeeds.
     */
    private static BlockPos location(CompoundTag quest) {
        return BlockPos.of(quest.getLong("Location"));
    }

    /**
     * Any unlisted id, including an empty one, is shown as the Overworld.
     */
    private static String dimensionName(String id) {
        return switch (id) {
            case "minecraft:the_nether" -> "the Nether";
            case "minecraft:the_end" -> "the End";
            default -> "the Overworld";
        };
    }

    /**
     * Maps an entity back to its boss index by comparing its registry key string with each boss
     * id. Returns -1 for unregistered types and for non-bosses.
     */
    private static int index(LivingEntity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.getType());
        if (id == null) return -1;
        for (int i = 0; i < LegendaryBosses.ALL.size(); i++) {
            if (LegendaryBosses.ALL.get(i).id().equals(id.toString())) return i;
        }
        return -1;
    }

    /**
     * Rolls the reward list once and keeps it until it is removed, so the previewed rewards are
     * the ones paid. RepeatRun must already be set before the call because the roll depends on it.
     */
    private static void rewards(ServerPlayer player, int boss, CompoundTag quest) {
        if (!quest.contains("Rewards")) {
            quest.put("Rewards", QuestRewards.legendary(player.getRandom(), LegendaryBosses.ALL.get(boss).level(), quest.getBoolean("RepeatRun")));
            data(player).setDirty();
        }
    }

    /**
     * With offers true, every available boss is listed; otherwise only bosses with an active
     * contract are listed.
     */
    static void rows(ServerPlayer player, GuildData.Town town, List<CompoundTag> rows, boolean offers) {
        for (int i = 0; i < LegendaryBosses.ALL.size(); i++) {
            if (!available(i)) continue;
            CompoundTag quest = state(player, i);
            if (offers || quest.getBoolean("Active")) rows.add(row(player, town, i, quest));
        }
    }

    /**
     * Pin ids have the form "legendary:<index>"; the result is null when no index matches or the
     * contract is not active.
     */
    static CompoundTag pin(ServerPlayer player, GuildData.Town town, String id) {
        for (int i = 0; i < LegendaryBosses.ALL.size(); i++) {
            if (!id.equals("legendary:" + i)) continue;
            CompoundTag quest = state(player, i);
            return quest.getBoolean("Active") ? row(player, town, i, quest) : null;
        }
        return null;
    }

    /**
     * Status precedence is ready, active, done, locked, offer; for example, an inactive quest with
     * Completed 2 shows as done even below the required level. Viewing a row can roll and store
     * rewards as a side effect. Repeat runs halve XP with integer division, so 75 becomes 37.
     */
    private static CompoundTag row(ServerPlayer player, GuildData.Town town, int index, CompoundTag quest) {
        LegendaryBosses.Boss boss = LegendaryBosses.ALL.get(index);
        int level = GuildData.level(town.player(player.getUUID()).xp);
        boolean active = quest.getBoolean("Active"), ready = active && quest.getBoolean("Ready");
        boolean done = !active && quest.getInt("Completed") > 0;
        String status = ready ? "ready" : active ? "active" : done ? "done" : level < boss.level() ? "locked" : "offer";
        rewards(player, index, quest);
        int xp = quest.getBoolean("RepeatRun") ? boss.xp() / 2 : boss.xp();
        var row = new QuestBoard.Row("legendary:" + index, boss.title(), "legendary", status).mob(boss.id()).level(boss.level()).xp(xp)
                .story(boss.lore() + " These are not ordinary bounties. Do not underestimate this foe; prepare your equipment and supplies.")
                .how(boss.how() + " Damage the boss after accepting to earn credit; allies may land the final blow. Pin the contract to track its dungeon in " + dimensionName(boss.dimension()) + ".")
                .progress(ready ? 1 : 0, 1)
                .step("Accept this legendary contract", active || done)
                .step("Locate the dungeon in " + dimensionName(boss.dimension()), quest.getBoolean("Located") || ready || done)
                .step("Help defeat " + boss.name() + " after accepting", ready || done)
                .step("Report to a guild receptionist", done);
        QuestRewards.preview(row, quest.getList("Rewards", Tag.TAG_COMPOUND));
        row.n().putString("RewardNote", (quest.getBoolean("RepeatRun") ? "Repeat hunt: fewer materials and half town XP. " : "") + "Shown rewards are guaranteed for this hunt, including its rolled bonuses. Books are " + (boss.level() >= 5 ? "two levels" : "one level") + " above vanilla for the guaranteed special book. Repeating is optional.");
        // A completed contract offers the repeat operation (3) only while the town level still
        // meets the boss level.
        if (done) {
            row.summary("Completed " + quest.getInt("Completed") + " time(s) in this world");
            if (level >= boss.level()) row.n().putInt("Repeat", action(index, 3));
        } else if (!active) {
            row.summary(level < boss.level() ? "Requires town level " + boss.level() : "First contract · " + dimensionName(boss.dimension()));
            if (level >= boss.level()) row.accept(action(index, 0));
        } else {
            // Any active contract can be pinned and abandoned (operation 2).
            row.pin("legendary:" + index).abandon(action(index, 2)).ready(ready);
            if (ready) {
                row.deliver(action(index, 1)).summary("Boss defeated · collect your reward");
                String dim = quest.getString("TownDimension");
                // An empty TownDimension falls back to the Overworld.
                ServerLevel world = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, new ResourceLocation(dim.isEmpty() ? "minecraft:overworld" : dim)));
                GuildData.Town home = world == null ? null : GuildData.get(world).town(quest.getLong("TownId"));
                // If the accepting town cannot be found, the desk of the town currently shown is
                // used, in the dimension whose guild data holds that town.
                BlockPos desk = GuildHall.desk(home == null ? town : home);
                String deskDim = dim.isEmpty() ? "minecraft:overworld" : dim;
                // Finds the level whose guild data returns this very town object for the id, so
                // the target uses the right dimension.
                if (home == null) for (ServerLevel shown : player.server.getAllLevels())
                    if (GuildData.get(shown).town(town.id()) == town) deskDim = shown.dimension().location().toString();
                if (desk != null) row.target(deskDim, desk, "Guild receptionist", true);
            } else if (quest.getBoolean("Located")) {
                row.n().putInt("Locate", action(index, 5));
                row.n().putString("LocateLabel", "Find another dungeon");
                BlockPos at = location(quest);
                row.target(boss.dimension(), at, boss.name() + " dungeon", quest.getBoolean("ExactY")).waypoint(action(index, 4)).summary(dimensionName(boss.dimension()) + " · " + at.getX() + ", " + at.getY() + ", " + at.getZ());
            } else {
                // Until a search fails, no button is shown, because the tick loop starts the
                // search by itself; after a failure, operation 5 retries it.
                row.summary(quest.getBoolean("SearchFailed") ? "No dungeon found yet · retry the scouts" : "Scouts locating the dungeon in " + dimensionName(boss.dimension()));
                if (quest.getBoolean("SearchFailed")) row.n().putInt("Locate", action(index, 5));
            }
        }
        return row.build();
    }

    /**
     * Lists every boss completed at least once. The quest is copied and forced inactive so row
     * renders it as done without touching the stored Active flag, and the pin id is removed.
     */
    static void history(ServerPlayer player, GuildData.Town town, ListTag done) {
        for (int i = 0; i < LegendaryBosses.ALL.size(); i++) {
            CompoundTag quest = state(player, i);
            if (quest.getInt("Completed") <= 0) continue;
            CompoundTag completed = quest.copy();
            completed.putBoolean("Active", false);
            CompoundTag row = row(player, town, i, completed);
            row.putString("Detail", "Completed " + quest.getInt("Completed") + " time(s) · shared across this player's towns and dimensions");
            row.remove("PinId");
            done.add(row);
        }
    }

    /**
     * Returns false only for ids outside the legendary range, so other handlers can try them;
     * inside the range it returns true even when nothing changes, such as for a closed guild or an
     * unavailable boss.
     */
    static boolean action(GuildClerk npc, ServerPlayer player, GuildData.Town town, int action) {
        if (action < ACTION || action >= ACTION + LegendaryBosses.ALL.size() * STRIDE) return false;
        if (!town.guildOpen()) return true;
        int index = (action - ACTION) / STRIDE, operation = (action - ACTION) % STRIDE;
        LegendaryBosses.Boss boss = LegendaryBosses.ALL.get(index);
        CompoundTag quest = state(player, index);
        if (!available(index)) return true;
        String notice = "";
        // Operation 0 is a first accept and operation 3 a repeat. An active contract, too low a
        // town level, or the wrong operation for the completion count is refused with a notice.
        if (operation == 0 || operation == 3) {
            if (quest.getBoolean("Active")) notice = "That contract is already active. Its progress is shared across your guilds.";
            else if (GuildData.level(town.player(player.getUUID()).xp) < boss.level()) notice = "This legend requires town level " + boss.level() + ".";
            else if ((operation == 0 && quest.getInt("Completed") > 0) || (operation == 3 && quest.getInt("Completed") == 0)) notice = "Use the repeat option for a completed legend.";
            else {
                // After a claimed payout, a repeat drops the old rewards so a fresh repeat-run set
                // is rolled. An unclaimed set is kept as it is.
                if (operation == 3 && quest.getBoolean("RewardClaimed")) quest.remove("Rewards");
                quest.putBoolean("RepeatRun", operation == 3);
                quest.putBoolean("RewardClaimed", false);
                rewards(player, index, quest);
                // A repeat forgets the previous dungeon so the tick loop scouts a new one.
                if (operation == 3) {
                    quest.putBoolean("Located", false);
                    quest.remove("Location");
                }
                quest.putLong("TownId", town.id());
                quest.putString("TownDimension", player.level().dimension().location().toString());
                quest.putBoolean("Active", true);
                quest.putBoolean("Ready", false);
                quest.remove("DefeatedChunk");
                // Bumping Attempt and stamping AcceptedAt makes participant entries left on bosses
                // from earlier contracts stop matching in defeated.
                quest.putInt("Attempt", quest.getInt("Attempt") + 1);
                quest.putLong("AcceptedAt", player.server.overworld().getGameTime());
                quest.putBoolean("SearchFailed", false);
                // The player's current position becomes the origin that startSearch scales and
                // searches from.
                quest.putInt("OriginX", player.blockPosition().getX());
                quest.putInt("OriginZ", player.blockPosition().getZ());
                quest.putString("OriginDim", player.level().dimension().location().toString());
                notice = "Listen carefully: " + boss.lore() + " " + boss.how() + " I would never send you unprepared. Only participation after accepting counts." + (operation == 3 ? " This is a voluntary repeat: it pays fewer materials and half town XP. Find a living boss in a new dungeon or use Cataclysm's own respawn mechanism." : "");
            }
        } else if (operation == 1) {
            notice = claim(player, town, index) ? "You made it back! " + boss.name() + " is defeated. Your rewards are in your bag; you may choose Repeat legend for another hunt." : "Help defeat the boss after accepting, then return to collect the reward.";
        } else if (operation == 2) {
            quest.putBoolean("Active", false);
            quest.putBoolean("Ready", false);
            cancel(player.getUUID(), index);
            notice = "Contract abandoned. Your previous completions remain recorded.";
        } else if (operation == 4) {
            // The waypoint request returns early, without saving or reopening the desk.
            if (quest.getBoolean("Active") && quest.getBoolean("Located")) XaeroWaypoints.send(player, boss.name(), location(quest), boss.dimension());
            return true;
        } else if (operation == 5 && quest.getBoolean("Active") && !quest.getBoolean("Ready")) {
            cancel(player.getUUID(), index);
            // The current dungeon is remembered as skipped so the next search excludes it. The
            // LinkedHashSet keeps insertion order, so trimming to 128 drops the oldest entries,
            // and a repeated chunk keeps its old position.
            if (quest.getBoolean("Located") && quest.contains("DungeonChunk")) {
                LinkedHashSet<Long> skipped = new LinkedHashSet<>();
                for (long value : quest.getLongArray("SkippedDungeons")) skipped.add(value);
                skipped.add(quest.getLong("DungeonChunk"));
                while (skipped.size() > 128) skipped.remove(skipped.iterator().next());
                quest.putLongArray("SkippedDungeons", skipped.stream().mapToLong(Long::longValue).toArray());
            }
            // Clearing both flags lets the tick loop start a new search from the new origin.
            quest.putBoolean("Located", false);
            quest.putBoolean("SearchFailed", false);
            quest.putInt("OriginX", player.blockPosition().getX());
            quest.putInt("OriginZ", player.blockPosition().getZ());
            quest.putString("OriginDim", player.level().dimension().location().toString());
            notice = "The scouts will search another dungeon from this area. You can keep playing while they search.";
        }
        data(player).setDirty();
        QuestBoard.openDesk(npc, player, town, 0, notice);
        return true;
    }

    /**
     * Pays out only a contract that is both active and ready. XP is read before the flags change.
     * Completed is capped at 1,000,000. The defeated dungeon's chunk is added to ClearedDungeons,
     * capped at 128 with the oldest dropped, so later searches skip it. The quest is updated and
     * saved, and the search cancelled, before rewards and XP are given. The reward list stays
     * stored, with RewardClaimed marking it as spent.
     */
    private static boolean claim(ServerPlayer player, GuildData.Town town, int index) {
        CompoundTag quest = state(player, index);
        if (!quest.getBoolean("Active") || !quest.getBoolean("Ready")) return false;
        int xp = quest.getBoolean("RepeatRun") ? LegendaryBosses.ALL.get(index).xp() / 2 : LegendaryBosses.ALL.get(index).xp();
        quest.putBoolean("Active", false);
        quest.putBoolean("Ready", false);
        quest.putBoolean("RewardClaimed", true);
        quest.putInt("Completed", Math.min(1_000_000, quest.getInt("Completed") + 1));
        if (quest.contains("DefeatedChunk")) {
            LinkedHashSet<Long> cleared = new LinkedHashSet<>();
            for (long value : quest.getLongArray("ClearedDungeons")) cleared.add(value);
            cleared.add(quest.getLong("DefeatedChunk"));
            while (cleared.size() > 128) cleared.remove(cleared.iterator().next());
            quest.putLongArray("ClearedDungeons", cleared.stream().mapToLong(Long::longValue).toArray());
        }
        data(player).setDirty();
        cancel(player.getUUID(), index);
        QuestRewards.give(player, quest.getList("Rewards", Tag.TAG_COMPOUND));
        GuildService.xp(player, town, xp);
        return true;
    }

    /**
     * Claims every ready contract at once and returns the titles of the ones paid.
     */
    static List<String> deliverAll(ServerPlayer player, GuildData.Town town) {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < LegendaryBosses.ALL.size(); i++) if (claim(player, town, i)) result.add(LegendaryBosses.ALL.get(i).title());
        return result;
    }

    /**
     * Stops the running search only when it belongs to this player and boss.
     */
    private static void cancel(UUID player, int boss) {
        if (search != null && search.player.equals(player) && search.boss == boss) { search.locator.cancel(); search = null; }
    }

    /**
     * Runs at the lowest priority so it sees the final cancel state and amount. Credit goes to the
     * damage source's entity when it is a non-spectator player whose contract for this boss is
     * active and not ready. Each entry stores that contract's Attempt and AcceptedAt. At most 64
     * players are recorded, and an already recorded player's entry is overwritten with the current
     * values.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F || !(event.getSource().getEntity() instanceof ServerPlayer player) || player.isSpectator()) return;
        int boss = index(event.getEntity());
        if (boss < 0) return;
        CompoundTag quest = state(player, boss);
        if (!quest.getBoolean("Active") || quest.getBoolean("Ready")) return;
        CompoundTag persistent = event.getEntity().getPersistentData();
        CompoundTag participants = persistent.getCompound(PARTICIPANTS);
        if (participants.size() < 64 || participants.contains(player.getUUID().toString())) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("Attempt", quest.getInt("Attempt"));
            entry.putLong("AcceptedAt", quest.getLong("AcceptedAt"));
            participants.put(player.getUUID().toString(), entry);
            persistent.put(PARTICIPANTS, participants);
        }
    }

    /**
     * On a boss death, first looks for a start of the boss's structure whose box contains the
     * death position in X and Z (Y is ignored), and keeps its chunk for the cleared list. Each
     * recorded participant whose stored Attempt and AcceptedAt still equal the quest's current
     * values is marked ready, even when offline; only online players are told.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void defeated(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity().level() instanceof ServerLevel world)) return;
        int boss = index(event.getEntity());
        if (boss < 0) return;
        Long clearedChunk = null;
        Registry<Structure> registry = world.registryAccess().registryOrThrow(Registries.STRUCTURE);
        ResourceLocation structure = new ResourceLocation(LegendaryBosses.ALL.get(boss).structure());
        for (StructureStart start : VillageStructureLookup.availableStarts(world, event.getEntity().blockPosition(), id -> structure.equals(registry.getKey(id)))) {
            BoundingBox box = start.getBoundingBox();
            BlockPos pos = event.getEntity().blockPosition();
            if (pos.getX() >= box.minX() && pos.getX() <= box.maxX()
                    && pos.getZ() >= box.minZ() && pos.getZ() <= box.maxZ()) {
                clearedChunk = start.getChunkPos().toLong();
                break;
            }
        }
        CompoundTag participants = event.getEntity().getPersistentData().getCompound(PARTICIPANTS);
        LegendaryQuestData questData = LegendaryQuestData.get(world.getServer());
        for (String key : participants.getAllKeys()) {
            try {
                UUID id = UUID.fromString(key);
                CompoundTag quest = questData.quest(id, LegendaryBosses.ALL.get(boss).id());
                CompoundTag hit = participants.getCompound(key);
                if (quest.getBoolean("Active") && !quest.getBoolean("Ready")
                        && quest.getInt("Attempt") == hit.getInt("Attempt")
                        && quest.getLong("AcceptedAt") == hit.getLong("AcceptedAt")) {
                    quest.putBoolean("Ready", true);
                    if (clearedChunk != null) quest.putLong("DefeatedChunk", clearedChunk);
                    questData.setDirty();
                    cancel(id, boss);
                    ServerPlayer player = world.getServer().getPlayerList().getPlayer(id);
                    if (player != null) tell(player, "Legendary contract complete: " + LegendaryBosses.ALL.get(boss).name() + ". Report to the guild for your reward.");
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Starts the single server-wide search for a contract. The origin is scaled between Overworld
     * and Nether coordinates: for example, an Overworld origin X of 8000 searching the Nether
     * becomes 1000. Y is fixed at 64. Cleared and skipped dungeons are excluded, the radius is
     * 50,000, and the search expires 2400 ticks of Overworld game time later. A missing dimension
     * or a failing constructor marks the search failed instead.
     */
    private static void startSearch(ServerPlayer player, int boss, CompoundTag quest) {
        LegendaryBosses.Boss target = LegendaryBosses.ALL.get(boss);
        ServerLevel world = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, new ResourceLocation(target.dimension())));
        if (world == null) { quest.putBoolean("SearchFailed", true); data(player).setDirty(); return; }
        double scale = quest.getString("OriginDim").equals("minecraft:overworld") && target.dimension().equals("minecraft:the_nether") ? 0.125
                : quest.getString("OriginDim").equals("minecraft:the_nether") && target.dimension().equals("minecraft:overworld") ? 8.0 : 1.0;
        BlockPos origin = new BlockPos((int) (quest.getInt("OriginX") * scale), 64, (int) (quest.getInt("OriginZ") * scale));
        HashSet<Long> excluded = new HashSet<>();
        for (long value : quest.getLongArray("ClearedDungeons")) excluded.add(value);
        for (long value : quest.getLongArray("SkippedDungeons")) excluded.add(value);
        try {
            search = new Search(player.getUUID(), boss, quest.getInt("Attempt"), new VillageLocator.Search(world, origin, new ResourceLocation(target.structure()), 50_000, true).excluding(excluded), player.server.overworld().getGameTime() + 2400L);
        } catch (RuntimeException exception) {
            quest.putBoolean("SearchFailed", true);
            data(player).setDirty();
            LogUtils.getLogger().warn("Legendary dungeon search could not start for {}", target.id(), exception);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (search != null) {
            Search current = search;
            ServerPlayer player = server.getPlayerList().getPlayer(current.player);
            LegendaryQuestData questData = LegendaryQuestData.get(server);
            CompoundTag quest = questData.quest(current.player, LegendaryBosses.ALL.get(current.boss).id());
            if (player == null || !quest.getBoolean("Active") || quest.getBoolean("Ready") || quest.getInt("Attempt") != current.attempt) {
                current.locator.cancel(); search = null;
            } else {
                try { current.locator.tick(); } catch (RuntimeException exception) { current.locator.cancel(); LogUtils.getLogger().warn("Legendary dungeon search failed", exception); }
                // A null or invalid result marks the contract SearchFailed, so it is not retried
                // until the player asks again.
                if (current.locator.done() || server.overworld().getGameTime() >= current.expires) {
                    StructureStart start = current.locator.result();
                    current.locator.cancel();
                    search = null;
                    if (start != null && start.isValid()) {
                        BoundingBox box = start.getBoundingBox();
                        BlockPos at = box.getCenter();
                        quest.putLong("Location", at.asLong());
                        quest.putLong("DungeonChunk", start.getChunkPos().toLong());
                        quest.putBoolean("Located", true);
                        // ExactY is set only when the whole structure lies below Y 64.
                        quest.putBoolean("ExactY", box.maxY() < 64);
                        tell(player, "Guild scouts found " + LegendaryBosses.ALL.get(current.boss).name() + "'s dungeon in " + dimensionName(LegendaryBosses.ALL.get(current.boss).dimension()) + " at " + at.getX() + ", " + at.getY() + ", " + at.getZ() + ". Pin the contract to follow the compass.");
                    } else {
                        quest.putBoolean("SearchFailed", true);
                        tell(player, "No dungeon found for " + LegendaryBosses.ALL.get(current.boss).name() + " within 50,000 blocks. Ask the receptionist to retry; the contract and your rewards remain saved.");
                    }
                    questData.setDirty();
                }
            }
        }
        // When idle, new searches are considered once every 20 ticks. Players and bosses are
        // scanned in order, and the first active, unready, unlocated, unfailed contract starts its
        // search before returning, so at most one starts per check.
        if (search != null || server.getTickCount() % 20 != 0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) for (int boss = 0; boss < LegendaryBosses.ALL.size(); boss++) {
            CompoundTag quest = state(player, boss);
            if (quest.getBoolean("Active") && !quest.getBoolean("Ready") && !quest.getBoolean("Located") && !quest.getBoolean("SearchFailed")) { startSearch(player, boss, quest); return; }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { if (search != null) search.locator.cancel(); search = null; }

    private LegendaryQuests() {}

    /**
     * attempt lets tick notice a re-accepted contract, and expires is an Overworld game time.
     */
    private record Search(UUID player, int boss, int attempt, VillageLocator.Search locator, long expires) {}
}
