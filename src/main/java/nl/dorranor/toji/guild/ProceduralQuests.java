/*
 * Generates, tracks and rewards daily guild requests of four kinds (supply, hunt, explore, bounty)
 * for each player in each town they belong to. Templates are read once from JSON arrays under the
 * guild_quests resource folder, validated and clamped, then cached until the server stops or
 * clear() runs. Each player's offers, accepted quests, history, serial counter and day stamp live
 * in the resident's procedural tag. rows() with offers and action() call refresh() first, so
 * offers are rebuilt once the day changes; action() turns numeric button codes into accept,
 * deliver, abandon or waypoint requests, and complete() moves a finished quest into history and
 * pays out. Scout searches are SEARCHES entries polled every server tick, while a scan every 20
 * ticks checks explore arrival and spawns, tracks and relocates bounty mobs, whose deaths
 * bountyDeath() credits.
 */
package nl.dorranor.toji.guild;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.village.VillageLocator;
import nl.dorranor.toji.village.VillageTheme;

/**
 * Four daily procedural request kinds:
 * <ul>
 * <li><b>Supply</b> - bring items to the guild desk (taken on delivery).</li>
 * <li><b>Hunt</b> - kills count while accepted.</li>
 * <li><b>Explore</b> - the guild scouts run the locator for the nearest
 * structure and publish its coordinates in the quest details.</li>
 * <li><b>Bounty</b> - a named boss-style mob near the town. It appears when the
 * player is close, and defeating it completes the quest.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class ProceduralQuests {
    /**
     * Holds one template after loading, with every numeric field already clamped by
     * templates(server). The id is prefixed with the resource key, so equal JSON ids in different
     * files stay distinct.
     */
    record Template(String id, String title, String kind, String target, int min, int max, int level,
            int xp, String reward, int rewardCount, String story, String how, java.util.List<String> names,
            int range, float health, float damage) {}

    /**
     * Optional text fields come back as an empty string when absent; callers test isEmpty() to
     * fall back to built-in wording.
     */
    private static String text(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : "";
    }

    /** A structure search that is polled each server tick, never waited for. */
    private record ExploreSearch(int serial, long town, ResourceKey<Level> dimension, VillageLocator.Search search,
            long expires) {}

    /**
     * Holds at most one running scout search per player UUID, because startSearch cancels and
     * replaces any earlier entry. Insertion order is kept, so the tick loop polls searches in the
     * order they started.
     */
    private static final Map<UUID, ExploreSearch> SEARCHES = new LinkedHashMap<>();
    /**
     * Counts consecutive scans in which a spawned bounty mob could not be found, keyed by
     * "playerUUID:serial". The count is removed whenever the mob is seen again or the bounty
     * respawns.
     */
    private static final Map<String, Integer> MISSING = new HashMap<>();
    /**
     * Lazily filled cache; null means the next templates(server) call reloads from resources.
     */
    private static List<Template> templates;

    /**
     * Returns the cached list when present. Otherwise it parses every matching file, keeps the
     * entries that pass validation, and caches the result. An empty result is cached too, so it is
     * not retried until clear().
     */
    private static List<Template> templates(MinecraftServer server) {
        if (templates != null)
            return templates;
        ArrayList<Template> out = new ArrayList<>();
        // Only resources in the guild_quests folder whose path ends in .json are read; each one
        // must hold a JSON array of template objects.
        for (var resource : server.m_177941_()
                .m_214159_("guild_quests", location -> location.m_135815_().endsWith(".json"))
                .entrySet()) {
            // The try covers the whole file. An exception in one entry ends that file's loop:
            // entries added before it stay in out, and later entries in the same file are dropped.
            try (var reader = resource.getValue().m_215508_()) {
                var array = JsonParser.parseReader(reader).getAsJsonArray();
                for (var raw : array) {
                    var json = raw.getAsJsonObject();
                    // kind, target, reward, id, title, level, xp and reward_count are required. A
                    // missing key throws here or below, and the catch then skips the rest of the
                    // file.
                    String kind = json.get("kind").getAsString();
                    String target = json.get("target").getAsString();
                    String reward = json.get("reward").getAsString();
                    // The null checks below treat a target or reward string that yields no id as
                    // invalid, so the entry is skipped rather than failing the file.
                    ResourceLocation targetId = ResourceLocation.m_135820_(target);
                    ResourceLocation rewardId = ResourceLocation.m_135820_(reward);
                    // Supply needs a registered item and hunt or bounty a registered entity type.
                    // Explore accepts the literal @other_village or any parsable id without a
                    // registry check, so a bad structure id only shows up when the scout search
                    // runs. An unknown kind is dropped.
                    boolean validTarget = switch (kind) {
                        case "supply" -> targetId != null && ForgeRegistries.ITEMS.containsKey(targetId);
                        case "hunt", "bounty" -> targetId != null && ForgeRegistries.ENTITY_TYPES.containsKey(targetId);
                        case "explore" -> target.equals("@other_village") || targetId != null;
                        default -> false;
                    };
                    // The reward must name a registered item regardless of kind.
                    if (!validTarget || rewardId == null || !ForgeRegistries.ITEMS.containsKey(rewardId))
                        continue;
                    ArrayList<String> names = new ArrayList<>();
                    if (json.has("names"))
                        for (var name : json.getAsJsonArray("names"))
                            names.add(name.getAsString());
                    // Clamps: min and max to 1..512 (default 1), level to 0..5, xp to 1..500,
                    // reward_count to 1..64, range to 256..50,000 (default 3000), health to 1..20
                    // (default 4), damage to 1..5 (default 1.5). min may still end up above max;
                    // refresh handles that case.
                    out.add(new Template(resource.getKey() + "/" + json.get("id").getAsString(),
                            json.get("title").getAsString(), kind, target,
                            Math.max(1, Math.min(512, json.has("min") ? json.get("min").getAsInt() : 1)),
                            Math.max(1, Math.min(512, json.has("max") ? json.get("max").getAsInt() : 1)),
                            Math.max(0, Math.min(5, json.get("level").getAsInt())),
                            Math.max(1, Math.min(500, json.get("xp").getAsInt())), reward,
                            Math.max(1, Math.min(64, json.get("reward_count").getAsInt())), text(json, "story"),
                            text(json, "how"), List.copyOf(names),
                            json.has("range") ? Math.max(256, Math.min(50_000, json.get("range").getAsInt())) : 3000,
                            json.has("health") ? Math.max(1F, Math.min(20F, json.get("health").getAsFloat())) : 4F,
                            json.has("damage") ? Math.max(1F, Math.min(5F, json.get("damage").getAsFloat())) : 1.5F));
                }
            } catch (Exception exception) {
                // The whole file is reported once with its resource key, whichever entry failed.
                LogUtils.getLogger().warn(
                        "Skipping invalid guild quest template {}", resource.getKey(), exception);
            }
        }
        // The cached list is immutable, so callers can share it without copying.
        templates = List.copyOf(out);
        return templates;
    }

    /**
     * Resolves the server from the player so the board code can reach the shared cache.
     */
    private static List<Template> templates(ServerPlayer player) {
        return templates(player.f_8924_);
    }

    /**
     * Linear search by full template id. It returns null when the stored id no longer matches a
     * loaded template, for example after the files change; row() tolerates that by skipping story
     * and how text.
     */
    private static Template template(ServerPlayer player, String id) {
        for (var template : templates(player))
            if (template.id.equals(id))
                return template;
        return null;
    }

    /**
     * Every procedural tag this class reads or writes hangs off the resident's procedural
     * compound.
     */
    private static CompoundTag state(GuildData.ResidentPlayer resident) {
        return resident.procedural;
    }

    /**
     * When the key is absent, the list is stored into data, so elements that callers add are kept
     * in the tag rather than in a detached list.
     */
    private static ListTag list(CompoundTag data, String key) {
        var list = data.m_128437_(key, Tag.TAG_COMPOUND);
        if (!data.m_128441_(key))
            data.m_128365_(key, list);
        return list;
    }

    /**
     * Builds the "kind:target" key used to avoid duplicate offers. Active guild jobs are added in
     * the same format in refresh.
     */
    private static String target(CompoundTag quest) {
        return quest.m_128461_("Kind") + ":" + quest.m_128461_("Target");
    }

    /**
     * Offers and accepted quests both use this code. action() decodes it against the accepted list
     * first and then against the offers.
     */
    private static int action(CompoundTag quest) {
        // Deliver and abandon share one action space: even codes deliver, odd codes abandon. For
        // example, serial 7 gives 30014 to deliver and 30015 to abandon. It starts above the relic
        // waypoint 29000.
        return 30_000 + quest.m_128451_("Serial") * 2;
    }

    /**
     * With serials capped at 500,000,000, these codes range from 1,100,000,001 to 1,600,000,000,
     * above every deliver or abandon code.
     */
    private static int waypointAction(CompoundTag quest) {
        return 1_100_000_000 + quest.m_128451_("Serial");
    }

    /**
     * Maximum offers generated per kind each day, so at most six offers appear at once.
     */
    private static final Map<String, Integer> LIMITS = Map.of(
            "supply", 2, "hunt", 2, "explore", 1, "bounty", 1);

    /**
     * Rebuilds a player's offers at most once per in-game day per town. Offers left from the
     * previous day are discarded when the new list replaces them.
     */
    private static void refresh(ServerPlayer player, GuildData.Town town) {
        var resident = town.player(player.m_20148_());
        var data = state(resident);
        // floorDiv keeps the day number correct for any time value; for example, 50,000 gives day
        // 2.
        long day = Math.floorDiv(player.m_284548_().m_46468_(), 24000L);
        // Version below 3 forces regeneration even on the same day, so tags written under an older
        // layout are rebuilt.
        if (data.m_128441_("Day") && data.m_128454_("Day") == day && data.m_128451_("Version") >= 3)
            return;
        data.m_128356_("Day", day);
        data.m_128405_("Version", 3);
        // Targets already accepted, plus those of active guild jobs, go into used so no offer
        // duplicates work the player already has.
        HashSet<String> used = new HashSet<>();
        for (var tag : list(data, "Accepted"))
            used.add(target((CompoundTag) tag));
        // Supply jobs are keyed by their item's registry id. Every other job becomes a hunt on
        // "minecraft:" plus the job id.
        for (var job : GuildService.JOBS) {
            var status = resident.quest(job.id());
            if (status.active)
                used.add(job.supply() != null
                        ? "supply:" + ForgeRegistries.ITEMS.getKey(job.supply())
                        : "hunt:minecraft:" + job.id());
        }
        // A fresh list: it replaces Offers wholesale at the end, so offers that were never
        // accepted disappear.
        ListTag offers = new ListTag();
        // The seed mixes town id, both halves of the player UUID and the day, so identical inputs
        // replay the same random choices. Serials still advance because Sequence keeps counting.
        Random random = new Random(town.id() ^ player.m_20148_().getMostSignificantBits()
                ^ player.m_20148_().getLeastSignificantBits() ^ day * 7146057691288625177L);
        // Templates whose level exceeds the resident's town level never reach the candidate list.
        int level = GuildData.level(resident.xp);
        // Kinds are processed in a fixed order so the random draws are consumed in the same
        // sequence for the same seed.
        for (String kind : List.of("supply", "hunt", "explore", "bounty")) {
            ArrayList<Template> candidates = new ArrayList<>(templates(player).stream()
                    .filter(template -> template.kind.equals(kind) && template.level <= level).toList());
            // After the shuffle, the first candidates with unused targets win, up to the kind's
            // limit.
            Collections.shuffle(candidates, random);
            int made = 0;
            int limit = LIMITS.get(kind);
            for (var template : candidates) {
                if (made >= limit)
                    break;
                // @other_village resolves to the other themed village's structure id at offer
                // time, so the stored Target is a concrete id.
                String targetId = template.target.equals("@other_village")
                        ? otherVillage(town).toString() : template.target;
                // used.add both tests and records the key, so two templates with the same kind and
                // target cannot both be offered on one day.
                if (!used.add(template.kind + ":" + targetId))
                    continue;
                // Serials stop at 500,000,000 so that 30,000 + 2 × serial + 1 still fits in an int
                // (at most 1,000,030,001) below the waypoint codes, which stay below 1,600,000,001.
                int serial = data.m_128451_("Sequence") + 1;
                // Leaving this kind here does not reset anything. The later kinds read the same
                // Sequence and stop at once too.
                if (serial > 500_000_000)
                    break;
                data.m_128405_("Sequence", serial);
                var quest = new CompoundTag();
                quest.m_128405_("Serial", serial);
                quest.m_128359_("Template", template.id);
                quest.m_128359_("Title", template.title);
                quest.m_128359_("Kind", template.kind);
                quest.m_128359_("Target", targetId);
                // Supply and hunt draw uniformly from min..max; for example, min 3 and max 6 give
                // 3 + nextInt(4), that is 3 to 6. If min exceeds max, say 5 and 3, the bound
                // becomes max(1, -1) = 1, so the result is min, 5. Explore and bounty need 1.
                int needed = template.kind.equals("supply") || template.kind.equals("hunt")
                        ? template.min + random.nextInt(Math.max(1, template.max - template.min + 1)) : 1;
                quest.m_128405_("Needed", needed);
                // Town level adds 10 XP per level; a template worth 40 XP at level 2 yields 60.
                quest.m_128405_("XP", template.xp + level * 10);
                quest.m_128359_("Reward", template.reward);
                quest.m_128405_("RewardCount", template.rewardCount);
                quest.m_128405_("MinLevel", template.level);
                // Bounty offers carry their display name and multipliers, so spawnBounty and
                // bountyDeath need only the quest tag.
                if (template.kind.equals("bounty")) {
                    quest.m_128359_("Name", template.names.isEmpty() ? "The Wanted One"
                            : template.names.get(random.nextInt(template.names.size())));
                    quest.m_128350_("Health", template.health);
                    quest.m_128350_("Damage", template.damage);
                }
                if (template.kind.equals("explore"))
                    quest.m_128405_("Range", template.range);
                offers.add(quest);
                made++;
            }
        }
        // One random offer is featured: XP is multiplied by 1.5 and rounded down (60 becomes 90),
        // and the reward count by 1.5 and rounded up, capped at 64 (3 becomes (9+1)/2 = 5; 64
        // becomes 96, capped to 64).
        if (!offers.isEmpty()) {
            var featured = offers.m_128728_(random.nextInt(offers.size()));
            featured.m_128379_("Featured", true);
            int boosted = (featured.m_128451_("XP") * 3) / 2;
            featured.m_128405_("XP", boosted);
            featured.m_128405_("RewardCount", Math.min(64, (featured.m_128451_("RewardCount") * 3 + 1) / 2));
        }
        // Reward stacks are rolled after the featured boost, so the boosted XP feeds
        // QuestRewards.normal. Each gets its own RandomSource seeded from the shared random, which
        // keeps the results reproducible for the same seed.
        for (var tag : offers) {
            var quest = (CompoundTag) tag;
            quest.m_128365_("RewardStacks", QuestRewards.normal(
                    RandomSource.m_216335_(random.nextLong()),
                    quest.m_128451_("MinLevel"), quest.m_128451_("XP")));
        }
        data.m_128365_("Offers", offers);
        GuildData.get(player.m_284548_()).m_77762_();
    }

    /** The other themed village ({@code @other_village} templates). */
    static ResourceLocation otherVillage(GuildData.Town town) {
        // Meidenlife towns point at the Jujutsu village; every other theme, Jujutsu included,
        // points at the Meidenlife village.
        return (town.theme == VillageTheme.MEIDENLIFE
                ? VillageTheme.JUJUTSU
                : VillageTheme.MEIDENLIFE).structureId();
    }

    /**
     * Progress is computed per kind rather than stored for every quest. Unknown kinds fall to the
     * stored Count.
     */
    private static int progress(ServerPlayer player, CompoundTag quest) {
        return switch (quest.m_128461_("Kind")) {
            // Supply is recounted from the player's inventory each time, capped at Needed, so it
            // drops again if items are used. An unknown item gives 0.
            case "supply" -> {
                var item = ForgeRegistries.ITEMS.getValue(
                        ResourceLocation.m_135820_(quest.m_128461_("Target")));
                yield item == null ? 0 : Math.min(quest.m_128451_("Needed"),
                        GuildService.count(player, item));
            }
            // Explore is binary: 1 once the tick scan sets Arrived.
            case "explore" -> quest.m_128471_("Arrived") ? 1 : 0;
            // Hunt kills and the single bounty defeat are stored in Count by kill() and
            // bountyDeath().
            default -> quest.m_128451_("Count");
        };
    }

    /**
     * A Needed of 0 or lower is treated as 1, so a quest with no progress is never ready.
     */
    private static boolean ready(ServerPlayer player, CompoundTag quest) {
        return progress(player, quest) >= Math.max(1, quest.m_128451_("Needed"));
    }

    private static String itemName(String id) {
        var item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(id));
        return item == null ? id : item.m_41466_().getString();
    }

    private static String mobName(String id) {
        var type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(id));
        return type == null ? id : type.m_20676_().getString();
    }

    /**
     * Appends an s unless the count is 1 or the name already ends in s; "Zombie" with 3 gives
     * "Zombies".
     */
    private static String plural(String name, int count) {
        return count == 1 ? name : name.endsWith("s") ? name : name + "s";
    }

    /** Human-readable structure name for quest text. */
    private static String structureName(String id) {
        // An id without a colon gives indexOf -1, so the whole string is used as the path.
        String path = id.substring(id.indexOf(':') + 1);
        return switch (path) {
            case "pillager_outpost" -> "Pillager Outpost";
            case "ruined_portal" -> "Ruined Portal";
            case "desert_pyramid" -> "Desert Pyramid";
            case "jungle_pyramid" -> "Jungle Temple";
            case "ancient_city" -> "Ancient City";
            case "trail_ruins" -> "Trail Ruins";
            case "meidenlife_village", "jujutsu_society" ->
                    (path.startsWith("j") ? "Jujutsu Society" : "Meidenlife") + " village";
            // Unlisted structures just swap underscores for spaces; "minecraft:buried_treasure"
            // becomes "buried treasure".
            default -> path.replace('_', ' ');
        };
    }

    private static BlockPos at(CompoundTag quest) {
        return new BlockPos(quest.m_128451_("TargetX"), quest.m_128451_("TargetY"), quest.m_128451_("TargetZ"));
    }

    private static boolean located(CompoundTag quest) {
        return quest.m_128441_("TargetX");
    }

    /**
     * Y is included only when ExactY is set: "120, 64, -30" versus "120, -30".
     */
    private static String coords(CompoundTag quest) {
        var pos = at(quest);
        return pos.m_123341_() + ", " + (quest.m_128471_("ExactY") ? pos.m_123342_() + ", " : "") + pos.m_123343_();
    }

    /**
     * Builds one board entry. Offers show zero progress and an accept button under "offer:serial";
     * accepted quests use "proc:serial" with pin, deliver, abandon and possibly waypoint codes.
     * Per-kind text and map targets are chosen from the quest's tags.
     */
    private static CompoundTag row(ServerPlayer player, GuildData.Town town,
            CompoundTag quest, boolean offer) {
        String kind = quest.m_128461_("Kind");
        String targetId = quest.m_128461_("Target");
        // Offers skip progress() entirely, so supply offers do not count the inventory.
        int count = offer ? 0 : progress(player, quest);
        int needed = Math.max(1, quest.m_128451_("Needed"));
        boolean ready = !offer && count >= needed;
        // May be null; only the story and how text depend on it.
        var template = template(player, quest.m_128461_("Template"));
        var builder = new QuestBoard.Row(offer ? "offer:" + quest.m_128451_("Serial") : "proc:" + quest.m_128451_("Serial"),
                quest.m_128461_("Title"), kind, offer ? "offer" : "active")
                .progress(count, needed).xp(quest.m_128451_("XP")).level(quest.m_128451_("MinLevel"));
        // Rolled reward stacks are previewed when present; a quest lacking them falls back to the
        // single Reward item and RewardCount.
        if (quest.m_128441_("RewardStacks")) {
            QuestRewards.preview(builder, quest.m_128437_("RewardStacks", Tag.TAG_COMPOUND));
        } else {
            var reward = ForgeRegistries.ITEMS.getValue(
                    ResourceLocation.m_135820_(quest.m_128461_("Reward")));
            if (reward != null)
                builder.reward(reward, quest.m_128451_("RewardCount"));
        }
        if (quest.m_128471_("Featured"))
            builder.featured();
        if (template != null && !template.story.isEmpty())
            builder.story(template.story);
        // Targets are tagged with the player's current dimension, not the town's.
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        switch (kind) {
            case "supply" -> {
                String name = itemName(targetId);
                builder.item(targetId)
                        .summary("Bring " + needed + " " + name)
                        .step("Collect " + needed + " " + name + (offer ? "" : " (" + count + "/" + needed + ")"),
                                ready)
                        .step("Bring them to the guild desk", false)
                        .step("Choose Deliver (they are only taken then)", false)
                        .how(template != null && !template.how.isEmpty() ? template.how
                                : "Gather " + name + " anywhere. Nothing is taken from your bag until you deliver it here.");
                // The desk becomes the map target only once the quest is ready and the town has a
                // desk.
                BlockPos desk = GuildHall.desk(town);
                if (ready && desk != null)
                    builder.target(dim, desk, "Guild desk", true);
            }
            case "hunt" -> {
                String name = mobName(targetId);
                builder.mob(targetId)
                        .summary("Defeat " + needed + " " + plural(name, needed))
                        .step("Defeat " + needed + " " + plural(name, needed)
                                + (offer ? "" : " (" + count + "/" + needed + ")"), ready)
                        .step("Report back at the guild desk", false)
                        .how(template != null && !template.how.isEmpty() ? template.how
                                : "Only kills after accepting count. Any weapon or technique works.");
                BlockPos desk = GuildHall.desk(town);
                if (ready && desk != null)
                    builder.target(dim, desk, "Guild desk", true);
            }
            case "explore" -> {
                String site = structureName(targetId);
                builder.item("minecraft:filled_map")
                        .summary(located(quest) ? site + " at " + coords(quest)
                                : "Find the nearest " + site)
                        .step(offer ? "Accept: our scouts locate the nearest " + site
                                        : located(quest) ? "The scouts found a " + site + " at " + coords(quest)
                                        : quest.m_128471_("Failed")
                                                ? "The scouts found nothing within " + quest.m_128451_("Range") + " blocks"
                                                : "The scouts are searching (keep playing)",
                                !offer && located(quest))
                        .step(located(quest)
                                        ? "Travel there: " + coords(quest) + " (" + QuestBoard.distance(player, at(quest)) + ")"
                                        : "Travel to the site", quest.m_128471_("Arrived"))
                        .step("Explore the site: step inside it", quest.m_128471_("Arrived"))
                        .step("Report what you saw at the guild desk", false)
                        .how((template != null && !template.how.isEmpty() ? template.how + " " : "")
                                + "Pin this quest: the compass at the top of your screen points straight at the site and shows the distance.");
                // A located site is the target until the quest is ready, then the desk if one
                // exists. The exact flag is true for the desk or when the site's Y is exact.
                if (located(quest))
                    builder.target(dim, ready && GuildHall.desk(town) != null
                            ? GuildHall.desk(town) : at(quest), ready ? "Guild desk" : site,
                            ready || quest.m_128471_("ExactY"));
                // While scouts are still searching, this replaces the summary set above; a failed
                // search keeps the "Find the nearest" wording.
                if (!offer && !located(quest) && !quest.m_128471_("Failed"))
                    builder.summary("Scouts are searching for the nearest " + site);
            }
            case "bounty" -> {
                String name = quest.m_128461_("Name");
                String mob = mobName(targetId);
                // The health multiplier is shown truncated; 2.5 appears as "2×". The defeat step
                // turns done once Count is above zero.
                builder.mob(targetId)
                        .summary("Wanted: " + name + " (" + mob + ")")
                        .step(located(quest) ? "Travel to the last sighting at " + coords(quest)
                                + (offer ? "" : " (" + QuestBoard.distance(player, at(quest)) + ")")
                                : "Accept to get the last sighting", !offer && quest.m_128471_("Spawned"))
                        .step("Defeat " + name + ", a " + mob + " with " + (int) quest.m_128457_("Health")
                                + "× health", count > 0)
                        .step("Collect the bounty at the guild desk", false)
                        .how((template != null && !template.how.isEmpty() ? template.how + " " : "") + name
                                + " shows up when you get close and glows so you can find it. Bring armour and food.");
                // Before the kill, the compass points at the last sighting; after it, at the desk.
                if (located(quest) && !ready)
                    builder.target(dim, at(quest), name, quest.m_128471_("ExactY"));
                else if (ready && GuildHall.desk(town) != null)
                    builder.target(dim, GuildHall.desk(town), "Guild desk", true);
            }
            default -> {}
        }
        // Accept, deliver and abandon codes come from action(quest), so offer and accepted rows
        // for one serial share the same base code.
        if (offer) {
            builder.accept(action(quest));
        } else {
            builder.pin("proc:" + quest.m_128451_("Serial"))
                    .deliver(action(quest)).abandon(action(quest) + 1).ready(ready);
            // An intermediate build() checks whether any case above set a Target. The waypoint
            // button is added only then, and the row is built again below.
            if (builder.build().m_128441_("Target"))
                builder.waypoint(waypointAction(quest));
        }
        return builder.build();
    }

    /**
     * Accepted rows come first, then the day's offers, then locked placeholders. With offers
     * false, refresh is skipped and only accepted quests are listed.
     */
    static void rows(ServerPlayer player, GuildData.Town town, java.util.List<CompoundTag> rows, boolean offers) {
        if (offers)
            refresh(player, town);
        var data = state(town.player(player.m_20148_()));
        for (var tag : list(data, "Accepted"))
            rows.add(row(player, town, (CompoundTag) tag, false));
        if (!offers)
            return;
        for (var tag : list(data, "Offers"))
            rows.add(row(player, town, (CompoundTag) tag, true));
        // Explore and bounty show a locked row when their lowest template level exceeds the town
        // level. With no templates of a kind, min is -1 and nothing is locked.
        int level = GuildData.level(town.player(player.m_20148_()).xp);
        for (String kind : List.of("explore", "bounty")) {
            int min = templates(player).stream().filter(template -> template.kind.equals(kind))
                    .mapToInt(Template::level).min().orElse(-1);
            if (min > level) {
                var locked = new QuestBoard.Row("locked:" + kind,
                        kind.equals("explore") ? "Exploration requests" : "Bounty hunts",
                        kind, "locked").level(min)
                        .item(kind.equals("explore") ? "minecraft:filled_map" : "minecraft:iron_sword")
                        .summary("Unlocks at town level " + min)
                        .how("Complete requests to raise your town level.");
                rows.add(locked.build());
            }
        }
    }

    /**
     * Converts each history entry into a compact title, completion count and latest XP row.
     */
    static void history(ServerPlayer player, GuildData.Town town, ListTag out) {
        for (var tag : list(state(town.player(player.m_20148_())), "History")) {
            var quest = (CompoundTag) tag;
            var row = new CompoundTag();
            row.m_128359_("Title", quest.m_128461_("Title"));
            // Times below 1 is shown as 1.
            row.m_128359_("Detail", "Completed " + Math.max(1, quest.m_128451_("Times")) + " time(s) · latest: "
                    + quest.m_128451_("XP") + " town XP");
            icon(row, quest);
            out.add(row);
        }
    }

    /**
     * Hunt, bounty and any other kind fall to the Mob icon using the target id.
     */
    private static void icon(CompoundTag row, CompoundTag quest) {
        switch (quest.m_128461_("Kind")) {
            case "supply" -> row.m_128359_("Item", quest.m_128461_("Target"));
            case "explore" -> row.m_128359_("Item", "minecraft:filled_map");
            default -> row.m_128359_("Mob", quest.m_128461_("Target"));
        }
    }

    /** Fills the active procedural rows (no offers) and the completed history. */
    public static void log(ServerPlayer player, GuildData.Town town, ListTag active, ListTag history) {
        // Passing false keeps refresh from running, so opening the log never regenerates offers.
        ArrayList<CompoundTag> rows = new ArrayList<>();
        rows(player, town, rows, false);
        active.addAll(rows);
        history(player, town, history);
    }

    /**
     * The quest is removed by index first, then merged into History by template id. The first
     * completion of a template is stored with Times 1; repeats update the existing entry. XP and
     * rewards are granted afterwards.
     */
    private static void complete(ServerPlayer player, GuildData.Town town, CompoundTag quest,
            ListTag accepted, int index) {
        // The caller's index must point at this quest in the same accepted list.
        accepted.remove(index);
        quest.m_128379_("Active", false);
        quest.m_128356_("CompletedAt", player.m_284548_().m_46468_());
        var data = state(town.player(player.m_20148_()));
        var history = list(data, "History");
        CompoundTag previous = null;
        for (var tag : history) {
            var candidate = (CompoundTag) tag;
            if (candidate.m_128461_("Template").equals(quest.m_128461_("Template"))) {
                previous = candidate;
                break;
            }
        }
        // History keeps one entry per template, so its size is bounded by the number of templates
        // ever completed.
        if (previous == null) {
            quest.m_128405_("Times", 1);
            history.add(quest.m_6426_());
        } else {
            // The repeat counter is capped at 1,000,000; CompletedAt, Needed and XP then reflect
            // the latest run.
            previous.m_128405_("Times", Math.min(1_000_000, previous.m_128451_("Times") + 1));
            previous.m_128356_("CompletedAt", quest.m_128454_("CompletedAt"));
            previous.m_128405_("Needed", quest.m_128451_("Needed"));
            previous.m_128405_("XP", quest.m_128451_("XP"));
        }
        // Rolled RewardStacks take precedence; the single Reward item is the fallback for quests
        // without them.
        GuildService.xp(player, town, quest.m_128451_("XP"));
        if (quest.m_128441_("RewardStacks")) {
            QuestRewards.give(player, quest.m_128437_("RewardStacks", Tag.TAG_COMPOUND));
        } else {
            var reward = ForgeRegistries.ITEMS.getValue(
                    ResourceLocation.m_135820_(quest.m_128461_("Reward")));
            if (reward != null) {
                var stack = new ItemStack(reward, quest.m_128451_("RewardCount"));
                // If the first call on the stack reports false, the stack is handed to the
                // player's second call instead.
                if (!player.m_150109_().m_36054_(stack))
                    player.m_36176_(stack, false);
            }
        }
        GuildData.get(player.m_284548_()).m_77762_();
    }

    /**
     * Completes the accepted quest at index when ready. Supply must also take Needed items through
     * GuildService.pay; if that fails, the quest stays accepted and false is returned.
     */
    private static boolean claim(ServerPlayer player, GuildData.Town town, int index) {
        var accepted = list(state(town.player(player.m_20148_())), "Accepted");
        var quest = accepted.m_128728_(index);
        if (!ready(player, quest))
            return false;
        // Only supply consumes items at delivery; the other kinds complete on progress alone.
        if (quest.m_128461_("Kind").equals("supply")) {
            var item = ForgeRegistries.ITEMS.getValue(
                    ResourceLocation.m_135820_(quest.m_128461_("Target")));
            if (item == null || !GuildService.pay(player, item, quest.m_128451_("Needed")))
                return false;
        }
        complete(player, town, quest, accepted, index);
        return true;
    }

    /** Claims every accepted request that is ready and returns their titles. */
    static java.util.List<String> deliverAll(ServerPlayer player, GuildData.Town town) {
        // Titles of claimed quests, in reverse list order.
        ArrayList<String> done = new ArrayList<>();
        var accepted = list(state(town.player(player.m_20148_())), "Accepted");
        // Iterating from the end means that removing index i leaves indices 0 to i-1, the ones
        // still to visit, unchanged.
        for (int index = accepted.size() - 1; index >= 0; --index) {
            String title = accepted.m_128728_(index).m_128461_("Title");
            if (claim(player, town, index))
                done.add(title);
        }
        return done;
    }

    /** @return true when the action belonged to this module and was handled. */
    public static boolean action(Entity npc, ServerPlayer player,
            GuildData.Town town, int action) {
        // Waypoint codes lie above every deliver and abandon code. The action counts as handled
        // even when no located quest has that serial.
        if (action >= 1_100_000_000) {
            // Any located accepted quest with this serial gets a waypoint named after the bounty
            // or, for other kinds, the quest title, in the player's current dimension.
            int serial = action - 1_100_000_000;
            for (var tag : list(state(town.player(player.m_20148_())), "Accepted")) {
                var quest = (CompoundTag) tag;
                if (quest.m_128451_("Serial") == serial && located(quest))
                    XaeroWaypoints.send(player,
                            quest.m_128461_("Kind").equals("bounty") ? quest.m_128461_("Name")
                                    : quest.m_128461_("Title"),
                            at(quest), player.m_9236_().m_46472_().m_135782_().toString());
            }
            return true;
        }
        // Codes below 30,000 belong to other handlers, so false lets them try.
        if (action < 30_000)
            return false;
        // refresh runs first, so a code from yesterday's board finds no offer and reports "no
        // longer on the board".
        refresh(player, town);
        var data = state(town.player(player.m_20148_()));
        // Decodes the codes built by action(quest). For example, 30015 gives serial 7, and the odd
        // remainder means abandon.
        int serial = (action - 30_000) / 2;
        boolean abandon = (action - 30_000) % 2 != 0;
        var accepted = list(data, "Accepted");
        CompoundTag quest = null;
        int index = -1;
        for (int scan = 0; scan < accepted.size(); ++scan) {
            if (accepted.m_128728_(scan).m_128451_("Serial") == serial) {
                quest = accepted.m_128728_(scan);
                index = scan;
                break;
            }
        }
        String notice;
        // A serial not among the accepted quests is either an abandon of something already gone,
        // which returns quietly without reopening the desk, or an accept attempt.
        if (quest == null) {
            if (abandon)
                return true;
            // The 12-request cap is checked before the offers are searched, so it applies to any
            // accept attempt.
            if (accepted.size() >= 12) {
                notice = "You can keep 12 requests active in this town. Finish or abandon one first.";
            } else {
                notice = "That request is no longer on the board.";
                // The matching offer moves from Offers to Accepted, and begin() sets up its bounty
                // sighting or scout search.
                var offers = list(data, "Offers");
                for (int offerIndex = 0; offerIndex < offers.size(); ++offerIndex) {
                    if (offers.m_128728_(offerIndex).m_128451_("Serial") == serial) {
                        quest = offers.m_128728_(offerIndex).m_6426_();
                        offers.remove(offerIndex);
                        quest.m_128379_("Active", true);
                        begin(player, town, quest);
                        accepted.add(quest);
                        notice = "Accepted: " + quest.m_128461_("Title") + ". "
                                + acceptLine(quest);
                        break;
                    }
                }
            }
        } else if (abandon) {
            // The SEARCHES entry is dropped whichever quest it served; any other unlocated explore
            // quest gets a new search from the tick scan.
            accepted.remove(index);
            SEARCHES.remove(player.m_20148_());
            notice = "Abandoned: " + quest.m_128461_("Title")
                    + ". No harm done; new requests arrive at dawn.";
        } else if (claim(player, town, index)) {
            notice = "Completed: " + quest.m_128461_("Title") + "! Your reward is in your bag.";
        } else {
            notice = quest.m_128461_("Title") + ": " + progress(player, quest) + " / "
                    + Math.max(1, quest.m_128451_("Needed")) + ". Follow the steps in the list, then come back.";
        }
        GuildData.get(player.m_284548_()).m_77762_();
        // The desk screen reopens only when the action came through a guild clerk; other callers
        // just get true.
        if (npc instanceof GuildClerk clerk)
            QuestBoard.openDesk(clerk, player, town, 0, notice);
        return true;
    }

    /**
     * Adds a kind-specific hint to the accept notice; supply and any unknown kind share the
     * default.
     */
    private static String acceptLine(CompoundTag quest) {
        return switch (quest.m_128461_("Kind")) {
            case "explore" -> "Our scouts are looking for the site; the coordinates appear in the"
                    + " details as soon as they report.";
            case "bounty" -> "The last sighting is in the details. Pin it and follow the compass.";
            case "hunt" -> "Kills count from now on.";
            default -> "Hand the items in here when you have them.";
        };
    }

    /** Kick off the work an accepted request needs: bounties get a last sighting, scouts search. */
    private static void begin(ServerPlayer player, GuildData.Town town, CompoundTag quest) {
        // The sighting is seeded from serial and town id, so the same quest in the same town
        // always gets the same point.
        if (quest.m_128461_("Kind").equals("bounty")) {
            // The last-sighting point lies 160-379 blocks from the town centre;
            // the mob appears once the player is near enough to hunt it.
            Random random = new Random(quest.m_128451_("Serial") * 31L ^ town.id());
            double angle = random.nextDouble() * Math.PI * 2;
            int distance = 160 + random.nextInt(220);
            int x = town.center.m_123341_() + (int) (Math.cos(angle) * distance);
            int z = town.center.m_123343_() + (int) (Math.sin(angle) * distance);
            quest.m_128405_("TargetX", x);
            // Town-centre Y is a placeholder with ExactY false; the tick scan later replaces it
            // with the surface height.
            quest.m_128405_("TargetY", town.center.m_123342_());
            quest.m_128405_("TargetZ", z);
            quest.m_128379_("ExactY", false);
        }
        if (quest.m_128461_("Kind").equals("explore"))
            startSearch(player, town, quest);
    }

    /**
     * Starts a scout search for an explore quest. An unparsable target marks the quest Failed.
     * Only one search per player runs, so accepting a second explore quest cancels the first,
     * which the tick scan restarts later.
     */
    private static void startSearch(ServerPlayer player, GuildData.Town town, CompoundTag quest) {
        var id = ResourceLocation.m_135820_(quest.m_128461_("Target"));
        if (id == null) {
            quest.m_128379_("Failed", true);
            return;
        }
        // The earlier search is cancelled, not just forgotten, before the new one is stored.
        var prior = SEARCHES.remove(player.m_20148_());
        if (prior != null)
            prior.search.cancel();
        try {
            // The search radius is at least 256 blocks, and the entry expires 6000 ticks after the
            // time value the tick loop compares against. An exception while constructing it marks
            // the quest Failed and is logged.
            SEARCHES.put(player.m_20148_(), new ExploreSearch(quest.m_128451_("Serial"), town.id(),
                player.m_9236_().m_46472_(),
                    new VillageLocator.Search(player.m_284548_(), town.center, id,
                        Math.max(256, quest.m_128451_("Range")), true),
                    player.f_8924_.m_129783_().m_46467_() + 6000L));
        } catch (RuntimeException exception) {
            quest.m_128379_("Failed", true);
            LogUtils.getLogger()
                    .warn("Exploration search for {} could not start", id, exception);
        }
    }

    /**
     * Finds an accepted quest by serial, or null if it was completed or abandoned.
     */
    private static CompoundTag accepted(GuildData.ResidentPlayer resident, int serial) {
        for (var tag : list(resident.procedural, "Accepted")) {
            var quest = (CompoundTag) tag;
            if (quest.m_128451_("Serial") == serial)
                return quest;
        }
        return null;
    }

    /** Kill attribution for accepted hunt quests. */
    public static void kill(ServerPlayer player, LivingEntity victim) {
        // Entity types without a registry key are ignored.
        var id = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        if (id == null)
            return;
        var data = GuildData.get(player.m_284548_());
        // Every town where the player is a resident is checked, so matching hunt quests in several
        // towns each count the same kill.
        for (var town : data.towns()) {
            var resident = town.players.get(player.m_20148_());
            if (resident == null)
                continue;
            for (var tag : list(resident.procedural, "Accepted")) {
                var quest = (CompoundTag) tag;
                // Matching is by full registry id string, and counting stops at Needed.
                if (quest.m_128461_("Kind").equals("hunt")
                        && quest.m_128461_("Target").equals(id.toString())
                        && quest.m_128451_("Count") < quest.m_128451_("Needed")) {
                    quest.m_128405_("Count", quest.m_128451_("Count") + 1);
                    data.m_77762_();
                }
            }
        }
    }

    /** Spawn the bounty at its last sighting (called from the tick scan). */
    private static void spawnBounty(ServerLevel level, ServerPlayer player, GuildData.Town town,
            CompoundTag quest) {
        // Unknown entity types or non-Mob types return without setting Spawned, so the tick scan
        // retries on later scans while the player is near.
        var type = ForgeRegistries.ENTITY_TYPES.getValue(
                ResourceLocation.m_135820_(quest.m_128461_("Target")));
        if (type == null)
            return;
        var raw = type.m_20615_(level);
        if (!(raw instanceof Mob mob))
            return;
        int x = quest.m_128451_("TargetX");
        int z = quest.m_128451_("TargetZ");
        // The mob is placed on the surface column at the sighting, centred in the block with a
        // random yaw.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        mob.m_7678_(x + 0.5, y, z + 0.5, level.f_46441_.m_188501_() * 360F, 0F);
        mob.m_6518_(level, level.m_6436_(mob.m_20183_()),
                MobSpawnType.EVENT, null, null);
        mob.m_21530_();
        // The Health and Damage factors multiply the base values fetched into health and damage; a
        // base of 20 with factor 4 becomes 80. The mob is then set to its new maximum. Armour
        // gains 4, and knockback is raised to at least 0.5.
        var health = mob.m_21051_(Attributes.f_22276_);
        if (health != null)
            health.m_22100_(health.m_22115_() * quest.m_128457_("Health"));
        mob.m_21153_(mob.m_21233_());
        var damage = mob.m_21051_(Attributes.f_22281_);
        if (damage != null)
            damage.m_22100_(damage.m_22115_() * quest.m_128457_("Damage"));
        var armor = mob.m_21051_(Attributes.f_22284_);
        if (armor != null)
            armor.m_22100_(armor.m_22115_() + 4.0D);
        var knockback = mob.m_21051_(Attributes.f_22278_);
        if (knockback != null)
            knockback.m_22100_(Math.max(knockback.m_22115_(), 0.5D));
        if (mob.m_6844_(EquipmentSlot.HEAD).m_41619_()) {
            mob.m_8061_(EquipmentSlot.HEAD,
                    new ItemStack(Items.f_42468_));
            mob.m_21409_(EquipmentSlot.HEAD, 0F);
        }
        mob.m_6593_(Component.m_237113_(quest.m_128461_("Name"))
                .m_130940_(ChatFormatting.GOLD));
        mob.m_20340_(true);
        mob.m_146915_(true);
        // These persistent tags let bountyDeath find the owner, town and quest without any
        // in-memory lookup.
        mob.getPersistentData().m_128362_("GuildBountyOwner", player.m_20148_());
        mob.getPersistentData().m_128405_("GuildBountySerial", quest.m_128451_("Serial"));
        mob.getPersistentData().m_128356_("GuildBountyTown", town.id());
        // Spawned, Mob and the exact surface Y are recorded only if the level accepted the entity.
        if (level.m_7967_(mob)) {
            quest.m_128379_("Spawned", true);
            quest.m_128362_("Mob", mob.m_20148_());
            quest.m_128405_("TargetY", y);
            quest.m_128379_("ExactY", true);
            player.m_5661_(Component.m_237113_("Bounty: "
                    + quest.m_128461_("Name") + " has appeared nearby!")
                    .m_130940_(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Runs at lowest priority and ignores cancelled events, so other handlers can prevent the
     * death first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bountyDeath(LivingDeathEvent event) {
        var victim = event.getEntity();
        // Only server-side deaths of entities tagged by spawnBounty are handled.
        if (event.isCanceled() || !(victim.m_9236_() instanceof ServerLevel level)
                || !victim.getPersistentData().m_128403_("GuildBountyOwner"))
            return;
        var owner = victim.getPersistentData().m_128342_("GuildBountyOwner");
        var town = GuildData.get(level).town(victim.getPersistentData().m_128454_("GuildBountyTown"));
        if (town == null || !town.players.containsKey(owner))
            return;
        var quest = accepted(town.player(owner), victim.getPersistentData().m_128451_("GuildBountySerial"));
        if (quest == null)
            return;
        // The owner must be online to be credited.
        var player = level.m_7654_().m_6846_().m_11259_(owner);
        var killer = event.getSource().m_7639_();
        // Credit goes to a kill by the owner, or to any death while the owner is in the same level
        // within 64 blocks (squared distance below 4096).
        boolean credited = player != null && (killer == player
                || (player.m_9236_() == level && player.m_20280_(victim) < 64.0 * 64.0));
        if (credited) {
            quest.m_128405_("Count", 1);
            player.m_213846_(Component.m_237113_("Bounty complete: " + quest.m_128461_("Name")
                    + " is defeated. Collect your reward at the guild desk.")
                    .m_130940_(ChatFormatting.GOLD));
        } else {
            // An uncredited death clears Spawned, so the bounty reappears when the owner next
            // comes near the sighting.
            quest.m_128379_("Spawned", false);
        }
        GuildData.get(level).m_77762_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END)
            return;
        var server = event.getServer();
        // Every pending search advances one step per tick and is finished once done or past its
        // expiry.
        var finished = SEARCHES.entrySet().iterator();
        while (finished.hasNext()) {
            var entry = finished.next();
            var pending = entry.getValue();
            var player = server.m_6846_().m_11259_(entry.getKey());
            try {
                // A search that throws is cancelled and logged, and is then finalised by the same
                // done or expiry check.
                pending.search.tick();
            } catch (RuntimeException exception) {
                LogUtils.getLogger()
                        .warn("Exploration search failed", exception);
                pending.search.cancel();
            }
            boolean expired = server.m_129783_().m_46467_() > pending.expires;
            if (!pending.search.done() && !expired)
                continue;
            finished.remove();
            var level = server.m_129880_(pending.dimension);
            // The quest is found again through dimension, town id and serial. If any link is
            // missing, the result is discarded.
            var town = level == null ? null : GuildData.get(level).town(pending.town);
            var quest = town == null ? null : accepted(town.player(entry.getKey()), pending.serial);
            if (quest == null)
                continue;
            var start = pending.search.result();
            // A valid result fills TargetX and TargetZ and sets a Y value. Bounds stores six ints
            // that the arrival check reads as x from [0] to [3], y from [1] to [4] and z from [2]
            // to [5].
            if (start != null && start.m_73603_()) {
                var box = start.m_73601_();
                quest.m_128405_("TargetX", box.m_162394_().m_123341_());
                quest.m_128405_("TargetZ", box.m_162394_().m_123343_());
                // Deep when the box's upper Y, bounds[4], is below 40. Deep sites use the point's
                // own Y as exact; others use the box's lower Y plus up to 6 and leave ExactY
                // false.
                boolean deep = box.m_162400_() < 40;
                quest.m_128405_("TargetY", deep ? box.m_162394_().m_123342_()
                        : box.m_162396_() + Math.min(6, box.m_71057_() / 2));
                quest.m_128379_("ExactY", deep);
                quest.m_128385_("Bounds", new int[] { box.m_162395_(), box.m_162396_(), box.m_162398_(),
                        box.m_162399_(), box.m_162400_(), box.m_162401_() });
                if (player != null)
                    player.m_213846_(Component.m_237113_("Guild scouts: " + quest.m_128461_("Title")
                            + " — the site is at " + coords(quest)
                            + ". Pin the quest to follow the compass.")
                            .m_130940_(ChatFormatting.AQUA));
            } else {
                // No valid result, whether from expiry, a cancel or an empty search, marks the
                // quest Failed, which stops the tick scan from restarting it.
                quest.m_128379_("Failed", true);
                if (player != null)
                    player.m_213846_(Component.m_237113_("Guild scouts: no site for " + quest.m_128461_("Title")
                            + " within " + quest.m_128451_("Range")
                            + " blocks. You can abandon this request without penalty."));
            }
            GuildData.get(level).m_77762_();
        }
        // The player scan below runs every 20 ticks.
        if (server.m_129921_() % 20 != 0)
            return;
        // Players failing these two checks are skipped, so their bounties neither spawn nor count
        // misses.
        for (var player : server.m_6846_().m_11314_()) {
            if (!player.m_6084_() || player.m_5833_())
                continue;
            var level = player.m_284548_();
            for (var town : GuildData.get(level).towns()) {
                var resident = town.players.get(player.m_20148_());
                if (resident == null)
                    continue;
                for (var tag : list(resident.procedural, "Accepted")) {
                    var quest = (CompoundTag) tag;
                    String kind = quest.m_128461_("Kind");
                    // Restart the scouts' search when none is running for this player.
                    if (kind.equals("explore") && !located(quest) && !quest.m_128471_("Failed")
                            && !SEARCHES.containsKey(player.m_20148_()))
                        startSearch(player, town, quest);
                    // Arrival uses the stored box widened by 4 blocks horizontally, 12 below and
                    // 16 above; x bounds 100..140 accept 96..144.
                    if (kind.equals("explore") && located(quest) && !quest.m_128471_("Arrived")
                            && quest.m_128441_("Bounds")) {
                        int[] bounds = quest.m_128465_("Bounds");
                        var position = player.m_20183_();
                        if (bounds.length == 6
                                && position.m_123341_() >= bounds[0] - 4 && position.m_123341_() <= bounds[3] + 4
                                && position.m_123343_() >= bounds[2] - 4 && position.m_123343_() <= bounds[5] + 4
                                && position.m_123342_() >= bounds[1] - 12 && position.m_123342_() <= bounds[4] + 16) {
                            quest.m_128379_("Arrived", true);
                            GuildData.get(level).m_77762_();
                            player.m_213846_(Component.m_237113_("You reached the "
                                    + structureName(quest.m_128461_("Target"))
                                    + "! Report back at the guild desk.").m_130940_(ChatFormatting.GOLD));
                            player.m_6330_(SoundEvents.f_12275_,
                                    SoundSource.PLAYERS, 0.6F, 1.4F);
                        }
                    }
                    // Bounty work stops once Count reaches 1 or when no sighting exists.
                    if (!kind.equals("bounty") || quest.m_128451_("Count") >= 1 || !located(quest))
                        continue;
                    BlockPos target = at(quest);
                    double dx = player.m_20185_() - target.m_123341_() - 0.5;
                    double dz = player.m_20189_() - target.m_123343_() - 0.5;
                    // Nearness is horizontal only, within 72 blocks (squared distance below 5184).
                    boolean near = dx * dx + dz * dz < 72.0 * 72.0;
                    // The town-centre placeholder Y from begin() is replaced once by the surface
                    // height; ExactY then blocks further updates.
                    if (!quest.m_128471_("ExactY") && level.m_46805_(target)) {
                        quest.m_128405_("TargetY", level.m_6924_(
                                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                target.m_123341_(), target.m_123343_()));
                        quest.m_128379_("ExactY", true);
                        GuildData.get(level).m_77762_();
                    }
                    // Same key format as MISSING uses elsewhere, so each player's bounties are
                    // tracked separately.
                    String key = player.m_20148_() + ":" + quest.m_128451_("Serial");
                    if (near && level.m_46805_(target) && !quest.m_128471_("Spawned")) {
                        spawnBounty(level, player, town, quest);
                        // Persist the spawned bounty right away.
                        GuildData.get(level).m_77762_();
                        MISSING.remove(key);
                        continue;
                    }
                    // Tracking happens only while the player is near and a mob id was recorded.
                    if (!near || !quest.m_128471_("Spawned") || !quest.m_128403_("Mob"))
                        continue;
                    var bounty = level.m_8791_(quest.m_128342_("Mob"));
                    // The miss counter only grows on scans made while the player is near; more
                    // than 10 consecutive misses, about 11 scans at 20 ticks each, clear Spawned
                    // so the bounty can spawn again.
                    if (bounty == null || !bounty.m_6084_()) {
                        // A mob that cannot be found may just be unloaded; only after
                        // repeated misses is the bounty allowed to spawn again.
                        if (MISSING.merge(key, 1, Integer::sum) > 10) {
                            quest.m_128379_("Spawned", false);
                            MISSING.remove(key);
                            GuildData.get(level).m_77762_();
                        }
                    } else {
                        MISSING.remove(key);
                        var position = bounty.m_20183_();
                        // Once the mob is more than 16 blocks from the sighting (squared distance
                        // above 256), the sighting moves to the mob's position so the compass
                        // follows it.
                        if (position.m_123331_(target) > 256) {
                            quest.m_128405_("TargetX", position.m_123341_());
                            quest.m_128405_("TargetY", position.m_123342_());
                            quest.m_128405_("TargetZ", position.m_123343_());
                            GuildData.get(level).m_77762_();
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels every running search and clears all static state, so the next server start reloads
     * templates and starts with no searches or miss counts.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SEARCHES.values().forEach(pending -> pending.search.cancel());
        SEARCHES.clear();
        MISSING.clear();
        clear();
    }

    /**
     * Drops the template cache; the next templates(server) call reparses the resources.
     */
    public static void clear() {
        templates = null;
    }

    /**
     * Static-only class; nothing instantiates it.
     */
    private ProceduralQuests() {}
}
