/*
 * Server-side boss title cards and kill credit, with all fight state kept in the boss's persistent
 * NBT. The hurt and target handlers both funnel into begin, which stamps the fight start once and
 * appends the UUID of each player newly shown the card, sending each of them one shared TitleCard.
 * The death handler reads that same NBT back to time the fight and credit every listed player plus
 * the killer through RpgStats. Player kills of curses are credited separately as exorcisms, and
 * also to a town when GuildData finds one at the death position.
 */
package nl.dorranor.toji.rpg;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import nl.dorranor.toji.guild.GuildData;

/**
 * Boss title cards and boss-kill records. A card opens when a player damages a boss or a
 * boss targets a player. On death, everyone who saw the card plus the killer gets the kill
 * recorded, with a best time for the killer. Player kills of curses count as exorcisms.
 */
public final class BossCards {

    /**
     * The mod's own boss tag; boss() also accepts Forge's common bosses tag.
     */
    private static final TagKey<EntityType<?>> BOSSES =
            TagKey.create(Registries.ENTITY_TYPE, new ResourceLocation("tojisurvival", "bosses"));
    private static final TagKey<EntityType<?>> CURSES =
            TagKey.create(Registries.ENTITY_TYPE, new ResourceLocation("tojisurvival", "cursed_enemies"));

    /**
     * List of player UUID strings already shown this boss's card, stored on the boss itself so it
     * lasts as long as the entity.
     */
    private static final String SEEN = "TojiRpgCardSeen";
    /**
     * Game time of the first engagement; death subtracts it to get the fight length in ticks.
     */
    private static final String START = "TojiRpgFightStart";
    /**
     * Block radius for bystanders to also receive the card, compared squared (64 gives 4096).
     */
    private static final double RANGE = 64.0;

    /** Entity types treated as bosses without being tagged. */
    private static final Set<String> RAID_BOSSES = Set.of(
            "tojisurvival:great_curse", "tojisurvival:arch_curse_user");

    /** Card epithets; anything not listed gets a generic one. */
    private static final Map<String, String> EPITHETS = Map.ofEntries(
            Map.entry("tojisurvival:sukuna", "King of Curses"),
            Map.entry("tojisurvival:cursed_ravager", "Beast of the Cursed Shrine"),
            Map.entry("tojisurvival:great_curse", "Calamity of the Raid"),
            Map.entry("tojisurvival:arch_curse_user", "Master of the Curse Users"),
            Map.entry("minecraft:wither", "The Withering Calamity"),
            Map.entry("minecraft:ender_dragon", "Sovereign of the End"),
            Map.entry("minecraft:warden", "Terror of the Deep Dark"),
            Map.entry("minecraft:elder_guardian", "Warden of the Monument"),
            Map.entry("cataclysm:ender_guardian", "Guardian of the Ruined Citadel"),
            Map.entry("cataclysm:netherite_monstrosity", "War Machine of the Soul Forge"),
            Map.entry("cataclysm:ignis", "Flame of the Burning Arena"),
            Map.entry("cataclysm:the_harbinger", "Weapon of the Ancient Factory"),
            Map.entry("cataclysm:the_leviathan", "Terror of the Sunken City"),
            Map.entry("cataclysm:ancient_remnant", "King of the Cursed Pyramid"),
            Map.entry("cataclysm:maledictus", "Prisoner of the Frosted Prison"),
            Map.entry("cataclysm:scylla", "Storm Empress of the Acropolis"));
    /** Full names shown on the card when the boss has no custom name. */
    private static final Map<String, String> FULL_NAMES = Map.of(
            "tojisurvival:sukuna", "Ryomen Sukuna");

    private BossCards() {}

    /**
     * Tags are checked first; the registry id is only a fallback for the untagged raid bosses, and
     * a null key counts as not a boss.
     */
    public static boolean boss(LivingEntity le) {
        EntityType<?> type = le.getType();
        if (type.is(BOSSES) || type.is(Tags.EntityTypes.BOSSES)) return true;
        ResourceLocation id = EntityType.getKey(type);
        return id != null && RAID_BOSSES.contains(id.toString());
    }

    /** For exorcism credit: tagged curses, tojisurvival curse entities by name, or Sukuna. */
    private static boolean curse(LivingEntity le) {
        if (le.getType().is(CURSES)) return true;
        ResourceLocation id = EntityType.getKey(le.getType());
        // Only the tojisurvival namespace qualifies by name, so tojisurvival:cursed_ravager
        // matches through "curse" while a curse-named entity from another namespace needs the tag.
        return id != null && "tojisurvival".equals(id.getNamespace())
                && (id.getPath().contains("curse") || id.getPath().equals("sukuna"));
    }

    /** Player damage to a boss opens its card (no-op when title cards are switched off). */
    public static void hurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide || !boss(target)) return;
        // Only a ServerPlayer as the damage source's entity opens the card; damage with no player
        // behind it does nothing.
        if (event.getSource().getEntity() instanceof ServerPlayer who) begin(target, who);
    }

    /** A boss targeting a player opens the card too. */
    public static void target(net.minecraftforge.event.entity.living.LivingChangeTargetEvent event) {
        LivingEntity boss = event.getEntity();
        if (!boss.level().isClientSide && event.getNewTarget() instanceof ServerPlayer who
                && boss(boss)) begin(boss, who);
    }

    private static void begin(LivingEntity boss, ServerPlayer trigger) {
        // Dead bosses are ignored, so a killing blow's hurt event cannot open a fresh card.
        if (!(boss.level() instanceof ServerLevel level) || !boss.isAlive()) return;
        CompoundTag tag = boss.getPersistentData();
        // Written only once so later hits don't reset the timer, and before the config check so
        // fight times are recorded even with cards off.
        if (!tag.contains(START)) tag.putLong(START, level.getGameTime());
        if (!RpgConfig.on(RpgConfig.BOSS_TITLE_CARDS, true)) return; // kill-records stay regardless
        // getList yields an empty list when the key is missing, so the tag.put at the end is what
        // attaches it on the first engagement.
        ListTag seen = tag.getList(SEEN, Tag.TAG_STRING);
        Set<String> tags = new HashSet<>();
        // Copying into a set lets the add below both test and mark a player, so each player gets
        // the card at most once per boss.
        for (int i = 0; i < seen.size(); i++) tags.add(seen.getString(i));
        RpgNetwork.TitleCard card = null;
        for (ServerPlayer player : level.players()) {
            // The triggering player always qualifies even when far away; everyone else must be
            // within RANGE.
            if (player != trigger && player.distanceToSqr(boss) > RANGE * RANGE) continue;
            String id = player.getUUID().toString();
            if (!tags.add(id)) continue;
            seen.add(StringTag.valueOf(id));
            // Built lazily and reused, so no card is built when nobody new is in range.
            if (card == null) card = card(boss);
            RpgNetwork.send(player, card);
        }
        tag.put(SEEN, seen);
    }

    private static RpgNetwork.TitleCard card(LivingEntity boss) {
        ResourceLocation id = EntityType.getKey(boss.getType());
        // An unregistered type gets an empty key, which falls through to every default below.
        String key = id == null ? "" : id.toString();
        // A custom name wins; otherwise FULL_NAMES, then the plain display name.
        String name = boss.hasCustomName()
                ? boss.getDisplayName().getString()
                : FULL_NAMES.getOrDefault(key, boss.getDisplayName().getString());
        String epithet = EPITHETS.getOrDefault(key, "Special Grade Threat");
        String detail = id == null ? "" : prettyMod(id.getNamespace());
        return new RpgNetwork.TitleCard(0, "BOSS", name, epithet, detail);
    }

    private static String prettyMod(String namespace) {
        return switch (namespace) {
            case "tojisurvival" -> "Jujutsu";
            // "minecraft" maps to an empty detail, so vanilla bosses show no source line.
            case "cataclysm" -> "L_Ender's Cataclysm";
            case "minecraft" -> "";
            default -> namespace;
        };
    }

    public static void death(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide || !(dead.level() instanceof ServerLevel level)) return;
        Entity source = event.getSource().getEntity();

        if (boss(dead)) {
            CompoundTag tag = dead.getPersistentData();
            // Without START, for example a boss that no player ever hit or was targeted by, the
            // time is 0 and no record can be announced.
            long ticks = tag.contains(START) ? level.getGameTime() - tag.getLong(START) : 0;
            // boss(dead) is already true here, so this is always the display name.
            String name = boss(dead) ? dead.getDisplayName().getString() : "";
            // Credit everyone who opened the card plus whoever landed the kill.
            Set<String> credited = new HashSet<>();
            ListTag seen = tag.getList(SEEN, Tag.TAG_STRING);
            for (int i = 0; i < seen.size(); i++) credited.add(seen.getString(i));
            // The killer is credited even if they never saw the card.
            if (source instanceof ServerPlayer killer) credited.add(killer.getUUID().toString());
            for (ServerPlayer player : level.players()) {
                if (!credited.contains(player.getUUID().toString())) continue;
                // Credit uses a wider 128-block radius (16384 squared) than the card itself.
                if (player.distanceToSqr(dead) > 128.0 * 128.0) continue;
                // Only the killer passes the fight time; other participants pass 0, so only the
                // killer can set a best time.
                boolean record = RpgStats.bossKill(player, name, player == source ? ticks : 0);
                if (record && ticks > 0) {
                    player.sendSystemMessage(Component.literal("New record: " + name
                            + " defeated in " + RpgStats.formatTicks(ticks) + "."));
                }
            }
        }

        // Curses killed by a player count as exorcisms, also for the town they died in.
        if (source instanceof ServerPlayer killer && curse(dead)) {
            nl.dorranor.toji.rpg.RpgStats.add(killer, "Exorcisms", 1);
            // A failing town lookup only skips the town credit; the personal exorcism above is
            // already counted.
            try { var t = nl.dorranor.toji.guild.GuildData.get(level).at(dead.blockPosition());
                if (t != null) nl.dorranor.toji.rpg.RpgStats.addTown(
                        killer, t.id(), "Exorcisms", 1);
            } catch (RuntimeException ignored) {}
        }
    }
}
