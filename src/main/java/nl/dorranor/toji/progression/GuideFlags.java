/*
 * Mirrors a player's mod progress into advancements named tojisurvival:guide/<flag>. sync() reads
 * skill-tree, Sukuna, guild, quest, lesson and inventory state and calls grant() for each
 * condition that is met. It runs on login and every 40 player ticks, and it depends on grant()
 * doing nothing for flags that are already done. Other code calls grant, grantAll and hired
 * directly for single actions, and all() gives every flag name in a fixed order.
 */
package nl.dorranor.toji.progression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.guild.BertleQuestData;
import nl.dorranor.toji.guild.GuildData;
import nl.dorranor.toji.guild.LegendaryQuestData;
import nl.dorranor.toji.infusion.InfusionData;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.village.ElowenCompanion;
import nl.dorranor.toji.village.Lizzy;
import nl.dorranor.toji.village.MeidenlifeQuestData;
import nl.dorranor.toji.village.PandaQuestData;
import nl.dorranor.toji.village.VillageTheme;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class GuideFlags {

    public static final String PREFIX = "guide/";
    /**
     * Maps each origin byte to the suffix used in power_ and branch_ flags. Map.of has no fixed
     * iteration order, so sync grants these flags in an unspecified order, which is harmless
     * because each grant stands alone.
     */
    private static final Map<Byte, String> POWERS = Map.of(
            OriginState.HUMAN, "human", OriginState.HEAVENLY, "heavenly",
            OriginState.GOJO, "gojo", OriginState.GIRL, "girl", OriginState.MEIDENLIFE, "meidenlife");

    /**
     * Entity ids that get their own boss_ flag. Other recorded bosses still count toward
     * first_boss, bosses_3 and bosses_6, but they get no flag of their own.
     */
    public static final List<String> BOSSES = List.of(
            "minecraft:ender_dragon", "minecraft:wither", "cataclysm:ender_guardian",
            "cataclysm:netherite_monstrosity", "cataclysm:ignis", "cataclysm:the_harbinger",
            "cataclysm:the_leviathan", "cataclysm:ancient_remnant", "cataclysm:maledictus",
            "cataclysm:scylla", "tojisurvival:cursed_ravager");

    /**
     * sync never derives these flags; they come only from direct calls such as hired.
     */
    public static final List<String> ACTIONS = List.of(
            "companion_roxxy", "companion_lizzy", "companion_elowen", "companion_trial",
            "shrine_trial", "temple_trial", "sukuna_awakened", "sukuna_defeated",
            "domain_expansion", "infusion_art", "specialist_met", "akane_trade",
            "reverse_healed", "school_barrier");

    private static final TagKey<Item> INFUSION_MATERIALS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("tojisurvival", "infusion_materials"));
    /**
     * Completions under these quest keys do not count toward guild_quest and guild_quests_10; raid
     * completions feed raid_defended instead.
     */
    private static final Set<String> NOT_REQUESTS = Set.of("raid", "inn_restoration");

    /**
     * The order is: diamond and power flags, Sukuna branch flags, boss-count and per-boss flags,
     * town and quest flags, then ACTIONS. The byte loops look up POWERS by the values 1 to 5.
     */
    public static List<String> all() {
        ArrayList<String> out = new ArrayList<>(List.of("first_diamonds", "power_unlocked"));
        for (byte power : new byte[] {1, 2, 3, 4, 5})
            out.add("power_" + POWERS.get(power));
        out.add("power_evolved");
        out.add("cursed_branch");
        for (byte power : new byte[] {1, 2, 3, 4, 5})
            out.add("branch_" + POWERS.get(power));
        out.addAll(List.of("first_boss", "bosses_3", "bosses_6"));
        for (String id : BOSSES) out.add(bossFlag(id));
        out.addAll(List.of("found_village", "found_meidenlife", "guild_intro", "inn_restored",
                "guild_quest", "guild_quests_10", "town_level_1", "town_level_2", "town_level_3",
                "town_level_4", "town_level_5", "raid_defended", "legendary_quest", "bertle_started",
                "bertle_dungeon", "bertle_done", "panda_quest", "meidenlife_quest",
                "infusion_material", "weapon_infused", "learned_domain", "learned_reverse"));
        out.addAll(ACTIONS);
        return out;
    }

    public static String bossFlag(String id) {
        // Drops the namespace, so "cataclysm:ignis" gives "boss_ignis". For an id without a colon,
        // indexOf returns -1 and substring(0) keeps the whole id, so "wither" gives "boss_wither".
        return "boss_" + id.substring(id.indexOf(':') + 1);
    }

    public static ResourceLocation id(String flag) {
        // For example, "first_boss" becomes tojisurvival:guide/first_boss.
        return new ResourceLocation("tojisurvival", PREFIX + flag);
    }

    public static boolean has(ServerPlayer player, String flag) {
        Advancement adv = player.f_8924_.m_129889_().m_136041_(id(flag));
        // Returns false when the advancement is not loaded, so a missing advancement reads as not
        // earned.
        return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
    }

    /**
     * Returns true only when this call newly completes the flag. Null players, players with no
     * server and FakePlayers get nothing.
     */
    public static boolean grant(ServerPlayer player, String flag) {
        if (player == null || player.f_8924_ == null || player instanceof FakePlayer) return false;
        Advancement adv = player.f_8924_.m_129889_().m_136041_(id(flag));
        if (adv == null) {
            // MISSING.add returns true only the first time, so each absent advancement is warned
            // about once while the class is loaded, not on every sync.
            if (MISSING.add(flag))
                LoggerFactory.getLogger(GuideFlags.class).warn("Guide flag advancement missing: {}", id(flag));
            return false;
        }
        // Flags that are already done return false before any award, which is what lets sync call
        // grant over and over.
        if (player.m_8960_().m_135996_(adv).m_8193_()) return false;
        // Completes the criterion named "done", so each guide advancement must define a criterion
        // with that exact name.
        return player.m_8960_().m_135988_(adv, "done");
    }

    /**
     * Holds the flag names already warned about. It is synchronized against concurrent adds and is
     * never cleared.
     */
    private static final Set<String> MISSING = Collections.synchronizedSet(new HashSet<>());

    /**
     * Players who are not online are skipped. Flags that sync never derives, such as those in
     * ACTIONS, are not granted to them later.
     */
    public static void grantAll(MinecraftServer server, Collection<UUID> players, String flag) {
        if (server == null) return;
        for (UUID id : players) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) grant(player, flag);
        }
    }

    public static void hired(ServerPlayer player, Entity companion) {
        // Any companion that is neither a Lizzy nor an ElowenCompanion counts as Roxxy.
        grant(player, companion instanceof Lizzy ? "companion_lizzy"
                : companion instanceof ElowenCompanion ? "companion_elowen"
                : "companion_roxxy");
    }

    public static void sync(ServerPlayer player) {
        // Skips FakePlayers and players who fail the m_6084_ or m_5833_ checks.
        if (!player.m_6084_() || player.m_5833_() || player instanceof FakePlayer) return;

        if (SkillProgression.diamondsClaimed(player)) grant(player, "first_diamonds");
        // any records whether at least one origin in POWERS is unlocked, so a single power_ flag
        // is enough to also grant power_unlocked.
        boolean any = false;
        for (Map.Entry<Byte, String> entry : POWERS.entrySet()) {
            if (SkillProgression.unlocked(player, entry.getKey())) {
                grant(player, "power_" + entry.getValue());
                any = true;
            }
        }
        if (any) grant(player, "power_unlocked");
        // A nonzero upgrade mask means at least one power has been evolved.
        if (OriginState.upgradeMask(player) != 0) grant(player, "power_evolved");
        for (Map.Entry<Byte, String> entry : POWERS.entrySet()) {
            if (SukunaProgress.unlocked(player, entry.getKey())) {
                grant(player, "branch_" + entry.getValue());
                // Any single unlocked Sukuna branch also grants the shared cursed_branch flag.
                grant(player, "cursed_branch");
            }
        }

        int bosses = SkillProgression.uniqueBosses(player);
        // The thresholds add up: with 4 unique bosses, first_boss and bosses_3 are granted but not
        // bosses_6.
        if (bosses >= 1) grant(player, "first_boss");
        if (bosses >= 3) grant(player, "bosses_3");
        if (bosses >= 6) grant(player, "bosses_6");
        // Per-boss flags are granted only for recorded ids that also appear in BOSSES.
        if (bosses > 0) for (String id : SkillProgression.bossIds(player)) {
            if (BOSSES.contains(id)) grant(player, bossFlag(id));
        }

        inventory(player);
        towns(player);

        MinecraftServer server = player.f_8924_;
        // Each quest lookup is null-checked, so a player with no record for a quest gets none of
        // its flags.
        BertleQuestData.Quest bertle = BertleQuestData.get(server).questIfPresent(player.m_20148_());
        if (bertle != null) {
            if (bertle.accepted) grant(player, "bertle_started");
            if (bertle.cleared() > 0) grant(player, "bertle_dungeon");
            if (bertle.done) grant(player, "bertle_done");
        }
        PandaQuestData.Quest panda = PandaQuestData.get(server).questIfPresent(player.m_20148_());
        // Only a panda stage of exactly 2 and a Meidenlife stage of exactly 5 grant their flags.
        if (panda != null && panda.stage == 2) grant(player, "panda_quest");
        MeidenlifeQuestData.Quest meiden = MeidenlifeQuestData.get(server).questIfPresent(player.m_20148_());
        if (meiden != null && meiden.stage == 5) grant(player, "meidenlife_quest");
        if (LegendaryQuestData.get(server).anyCompleted(player.m_20148_()))
            grant(player, "legendary_quest");

        // Lesson 1 maps to learned_domain and lesson 2 maps to learned_reverse.
        if (SpecialistLessons.learned(player, 1)) grant(player, "learned_domain");
        if (SpecialistLessons.learned(player, 2)) grant(player, "learned_reverse");
    }

    /**
     * Scans every inventory slot. Once a flag is granted, later matching stacks hit grant's early
     * return.
     */
    private static void inventory(ServerPlayer player) {
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_()) continue;
            if (stack.m_204117_(INFUSION_MATERIALS)) grant(player, "infusion_material");
            if (InfusionData.get(stack) != null) grant(player, "weapon_infused");
        }
    }

    private static void towns(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos pos = player.m_20183_();

        // The found_ flags are also granted when the VillageTheme startAt check passes at the
        // player's position, whether or not the player lives in a guild town.
        if (VillageTheme.JUJUTSU.startAt(level, pos).m_73603_()) grant(player, "found_village");
        if (VillageTheme.MEIDENLIFE.startAt(level, pos).m_73603_())
            grant(player, "found_meidenlife");

        // Searches the current level and the m_129783_ level. The level is listed only once when
        // the player is already in it, so its towns are not counted twice.
        List<ServerLevel> levels = level == player.f_8924_.m_129783_()
                ? List.of(level) : List.of(level, player.f_8924_.m_129783_());
        // best starts at -1, so the town_level loop grants nothing when the player lives in no
        // town.
        int best = -1;
        int requests = 0;
        for (ServerLevel world : levels) {
            for (GuildData.Town town : GuildData.get(world).towns()) {
                GuildData.ResidentPlayer resident = town.players.get(player.m_20148_());
                if (resident == null) continue;
                // Standing inside any town the player lives in grants that town's found_ flag,
                // chosen by its theme.
                if (town.contains(pos)) grant(player,
                        town.theme == VillageTheme.MEIDENLIFE ? "found_meidenlife" : "found_village");
                if (resident.guildIntro || resident.introDone) grant(player, "guild_intro");
                // && binds tighter than ||, so this reads as (newGuild and guildRepaired) or
                // innRepaired.
                if (town.newGuild() && town.guildRepaired || town.innRepaired)
                    grant(player, "inn_restored");
                // best keeps the highest guild level across all towns the player lives in on both
                // levels.
                best = Math.max(best, GuildData.level(resident.xp));
                // Quest completions are summed across towns, leaving out the NOT_REQUESTS keys.
                for (Map.Entry<String, GuildData.Quest> quest : resident.quests.entrySet())
                    if (!NOT_REQUESTS.contains(quest.getKey())) requests += quest.getValue().completed;
                for (Tag raw : resident.procedural.m_128437_("History", Tag.TAG_COMPOUND)) {
                    CompoundTag history = (CompoundTag) raw;
                    // Each procedural history entry adds its Times value, but never less than 1:
                    // Times 0 or absent adds 1, and Times 3 adds 3.
                    requests += Math.max(1, history.m_128451_("Times"));
                }
                GuildData.Quest raid = resident.quests.get("raid");
                if (raid != null && raid.completed > 0) grant(player, "raid_defended");
            }
        }
        if (requests >= 1) grant(player, "guild_quest");
        if (requests >= 10) grant(player, "guild_quests_10");
        // Grants every level up to best, capped at 5. A best of 3 grants town_level_1 through
        // town_level_3, and a best of 7 grants levels 1 through 5.
        for (int lvl = 1; lvl <= best && lvl <= 5; lvl++) grant(player, "town_level_" + lvl);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs every 40 ticks at offset 17. Since 40k+17 always ends in 7, it never falls on the
        // same tick as SkillProgression's diamond check, which runs every 10 ticks.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
                && player.f_19797_ % 40 == 17) sync(player);
    }

    private GuideFlags() {}
}
