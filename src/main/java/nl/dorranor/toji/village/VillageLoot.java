/*
 * Chooses loot tables for the containers in this mod's village structure templates and keeps the
 * containers of an unrepaired guild ruin empty. During template placement, assign either empties
 * and flags the ruin's containers or stocks the others through kind, table and the deterministic
 * stocked roll. clearRuin empties a container inside an unrepaired guild hall and marks it with
 * RUIN_CLEARED. It is reached from three places: a right-click, each chunk load, and a
 * once-a-second sweep of every such hall. Because of the mark, later calls on the same container
 * do nothing.
 */
package nl.dorranor.toji.village;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.Nameable;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.compat.LootrRuinCompat;
import nl.dorranor.toji.guild.GuildData;
import nl.dorranor.toji.guild.GuildHall;
import nl.dorranor.toji.guild.GuildService;

/**
 * Assigns tojisurvival:chests/{theme}/{kind} loot tables to the containers of village structure
 * templates, and keeps the containers of an unrepaired guild ruin empty.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class VillageLoot {
    /**
     * The order matters: assign walks these blocks in this order, so its always-stocked first
     * container comes from the earliest entry that has an eligible container.
     */
    private static final List<Block> CONTAINERS = List.of(Blocks.f_50087_, Blocks.f_50325_, Blocks.f_50618_);
    // Persistent-data flag marking a ruin container as already emptied.
    private static final String RUIN_CLEARED = "TojiRuinLootCleared188";
    /**
     * While this is set, assign returns at once and assigns nothing. It is toggled only through
     * rebuilding(boolean).
     */
    private static boolean rebuilding;
    /** Percent chances out of 100. */
    public static final int CHEST_CHANCE = 50;
    public static final int BARREL_CHANCE = 35;

    /** Maps a template's file name to its loot kind, or null if it has none. */
    static String kind(ResourceLocation template) {
        // Only the last path segment is matched. With no '/', lastIndexOf gives -1, so the
        // substring starts at 0 and the whole path is used.
        String path = template.m_135815_();
        return switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "training_area", "school_campus", "school_academy", "school" -> "school";
            case "west_library_house", "cottage_glitter_castle" -> "library";
            case "west_student_house", "student_dormitory", "compound",
                 "cottage_horseshoe", "cottage_carousel" -> "student";
            case "workshop_house", "cottage_pony_loft" -> "workshop";
            case "inn" -> "inn";
            case "broken_inn" -> "burned_inn";
            case "guild_broken" -> "guild_ruins";
            case "guild", "adventurers_guild" -> "guild";
            case "building_dojo" -> "dojo";
            case "jujutsu_mall" -> "mall";
            case "big_house_archery" -> "archery";
            case "healer_house", "cottage_horseshoe_mint" -> "healer";
            case "west_garden_house", "cottage_cloud" -> "garden";
            case "temple", "royal_temple", "god_temple", "royal_pagoda_temple", "heaven_stable" -> "temple";
            default -> null;
        };
    }

    /**
     * Builds the table path from the theme plus either the kind or, for barrels, a shared pool.
     * For example, tojisurvival:meidenlife_village/x/cottage_horseshoe gives
     * chests/meidenlife_village/student, or chests/meidenlife_village/barrel_supplies for a
     * barrel.
     */
    public static ResourceLocation table(ResourceLocation template, boolean barrel) {
        String kind = kind(template);
        String path = template.m_135815_();
        // Only templates in the tojisurvival namespace with a known kind qualify.
        if (kind == null || !template.m_135827_().equals("tojisurvival")) return null;
        // The theme comes from the first path segment. Any other prefix yields null, so the
        // template gets no table.
        String theme = path.startsWith("meidenlife_village/") ? "meidenlife_village"
                : path.startsWith("jujutsu_society/") ? "jujutsu_society" : null;
        // Temples of the jujutsu society theme get no table.
        if (theme == null || kind.equals("temple") && theme.equals("jujutsu_society")) return null;
        // The pool is used only in barrel paths. Kinds with their own barrel pool keep their name,
        // the two ruined kinds share "ruins", and every other kind shares "supplies".
        String pool = switch (kind) {
            case "dojo", "school", "inn", "guild", "temple" -> kind;
            case "guild_ruins", "burned_inn" -> "ruins";
            default -> "supplies";
        };
        return new ResourceLocation("tojisurvival", "chests/" + theme + "/"
                + (barrel ? "barrel_" + pool : kind));
    }

    static void rebuilding(boolean value) { rebuilding = value; }

    /** Deterministic per-template, per-index roll deciding whether a container gets stocked. */
    static boolean stocked(ResourceLocation template, boolean barrel, int index) {
        // Mixes the template string's hash, the one-based index and a barrel offset into a long.
        // The result depends only on these inputs, so the same template slot rolls the same way in
        // every world.
        long hash = template.toString().hashCode() * 0x9E3779B97F4A7C15L + (index + 1) * -4417276706812531889L + (barrel ? 1609587929392839161L : 0);
        hash ^= hash >>> 29;
        hash *= 0xBF58476D1CE4E5B9L;
        hash ^= hash >>> 32;
        // floorMod keeps the result in 0..99 even when the mixed hash is negative. A chest is
        // stocked for 50 of those 100 values and a barrel for 35.
        return Math.floorMod(hash, 100) < (barrel ? BARREL_CHANCE : CHEST_CHANCE);
    }

    static boolean ruinedGuild(ResourceLocation template) {
        return "guild_ruins".equals(kind(template));
    }

    static void assign(WorldGenLevel level, StructureTemplate template, BlockPos origin,
            StructurePlaceSettings settings, ResourceLocation id, RandomSource random) {
        // Placement while rebuilding is on leaves template contents untouched.
        if (rebuilding) return;
        // The guild ruin's containers are emptied and flagged as cleared.
        if (template != null && id != null && id.m_135827_().equals("tojisurvival")
                && ruinedGuild(id)) {
            // Every matching block in the placed template is reset and flagged. The flag makes
            // clearRuin skip these containers later.
            for (Block block : CONTAINERS)
                for (var found : template.m_74603_(origin, settings, block))
                    if (level.m_7702_(found.f_74675_()) instanceof RandomizableContainerBlockEntity container) {
                        container.m_59626_(null, 0);
                        container.m_6211_();
                        container.getPersistentData().m_128379_(RUIN_CLEARED, true);
                        container.m_6596_();
                    }
            // Ruin templates never reach the stocking loop below.
            return;
        }
        // The first eligible container is always stocked; the rest roll.
        boolean reserved = true;
        // The first container that passes the skip check is always stocked, whichever block it is,
        // so each non-ruin template with a table gets at least one stocked container.
        for (Block block : CONTAINERS) {
            boolean barrel = block == Blocks.f_50618_;
            ResourceLocation table = table(id, barrel);
            if (table == null) continue;
            // The index counts every matching block, including skipped ones. A slot's roll
            // therefore depends on its position in the template's list, not on how many containers
            // were stocked before it.
            int index = 0;
            for (var found : template.m_74603_(origin, settings, block)) {
                int slot = index++;
                // Containers that already carry a loot table or items in the template are left alone.
                CompoundTag taken = found.f_74677_();
                if (taken != null && (taken.m_128441_("LootTable") || !taken.m_128437_("Items", Tag.TAG_COMPOUND).isEmpty())) continue;
                boolean stock = reserved || stocked(id, barrel, slot);
                // This is cleared even if the level has no suitable block entity at that spot, so
                // the guaranteed stock can be lost there.
                reserved = false;
                if (stock && level.m_7702_(found.f_74675_()) instanceof RandomizableContainerBlockEntity)
                    RandomizableContainerBlockEntity.m_222766_(level, random, found.f_74675_(), table);
            }
        }
    }

    /** Idempotent; returns true when a container inside an unrepaired guild hall was emptied now. */
    static boolean clearRuin(ServerLevel level, BlockEntity entity) {
        // A container already flagged returns false, which makes repeated calls from the tick,
        // chunk and click handlers cheap.
        if (entity == null || entity.getPersistentData().m_128471_(RUIN_CLEARED)) return false;
        boolean lootr = lootr(entity);
        if (!lootr && !(entity instanceof RandomizableContainerBlockEntity)) return false;
        BlockPos position = entity.m_58899_();
        GuildData.Town town = GuildService.townAt(level, position);
        // A container counts as ruined only if its town has a new guild that is not yet repaired
        // and the position lies inside that hall's bounds.
        if (town == null || !town.newGuild() || town.guildRepaired
                || !GuildHall.bounds(town).m_71051_(position)) return false;
        if (lootr) {
            // Replace the lootr container with the matching vanilla block, keeping its state and name.
            LootrRuinCompat.clear(entity, level);
            // The state is read after LootrRuinCompat.clear, and the replacement block is chosen
            // from its registry path. A path with "barrel" maps to the barrel block, a path with
            // "trapped" maps to f_50325_, and anything else maps to f_50087_.
            BlockState emptied = level.m_8055_(position);
            ResourceLocation emptiedId = ForgeRegistries.BLOCKS.getKey(emptied.m_60734_());
            Block replacement = emptiedId != null && emptiedId.m_135815_().contains("barrel")
                    ? Blocks.f_50618_ : emptiedId != null && emptiedId.m_135815_().contains("trapped")
                            ? Blocks.f_50325_ : Blocks.f_50087_;
            BlockState transmuted = replacement.m_49966_();
            // Only properties that both blocks define are carried over, so a property the
            // replacement lacks is dropped instead of causing an error.
            for (var shared : emptied.m_61147_())
                if (transmuted.m_61138_(shared)) transmuted = copyProperty(emptied, transmuted, shared);
            // The custom name is captured before the swap, because the old entity is gone
            // afterwards.
            Component name = entity instanceof Nameable named && named.m_8077_() ? named.m_7770_() : null;
            level.m_46747_(position);
            level.m_7731_(position, transmuted, 3);
            entity = level.m_7702_(position); // the swap replaced the block entity
            if (name != null && entity instanceof BaseContainerBlockEntity container) container.m_58638_(name);
        }
        // Runs for vanilla containers and for the replacement placed above.
        if (entity instanceof RandomizableContainerBlockEntity container) {
            container.m_59626_(null, 0);
            container.m_6211_();
        }
        if (entity != null) {
            entity.getPersistentData().m_128379_(RUIN_CLEARED, true);
            entity.m_6596_(); // NBT flags only persist once the entity is next saved
        }
        // Returns true even when no block entity exists after a swap.
        return true;
    }

    /** Copies one state property from one block state to another. */
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState from, BlockState to, Property<T> property) {
        // The type parameter captures the wildcard type of the property, so the value read from
        // one state can be set on the other.
        return to.m_61124_(property, from.m_61143_(property));
    }

    // Clears a ruin container before it opens; a converted lootr container cancels the click.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void openRuin(PlayerInteractEvent.RightClickBlock event) {
        // Only server-side clicks are handled. Client clicks pass through unchanged.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var open = level.m_7702_(event.getPos());
        // Checked before clearRuin, because a lootr container is replaced during clearing.
        boolean lootr = open != null && lootr(open);
        // A vanilla container is emptied and then opens normally. A converted lootr container
        // cancels this click and reports SUCCESS.
        if (clearRuin(level, open) && lootr) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Catches ruin containers that were loaded without being clicked.
     */
    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) return;
        // Deferred to the server thread; only acts if the chunk is still the loaded one.
        level.m_7654_().execute(() -> {
            // If another chunk object now occupies the same coordinates, the task stops.
            if (level.m_7726_().m_7131_(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_) != chunk) return;
            // Iterates over a copy, because clearRuin can replace block entities in this chunk's
            // map while it runs.
            for (var entity : List.copyOf(chunk.m_62954_().values())) clearRuin(level, entity);
        });
    }

    // Once a second, clears containers inside every unrepaired guild hall in loaded chunks.
    @SubscribeEvent
    public static void ruins(TickEvent.ServerTickEvent event) {
        // Runs at the end phase only, once every 20 ticks.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) return;
        for (ServerLevel level : event.getServer().m_129785_())
            for (GuildData.Town town : GuildData.get(level).towns()) {
                if (!town.newGuild() || town.guildRepaired) continue;
                BoundingBox hall = GuildHall.bounds(town);
                // Shifting block coordinates right by 4 gives chunk coordinates. For example, a
                // hall spanning x 100..130 covers chunk x 6 to 8.
                for (int cx = hall.m_162395_() >> 4; cx <= hall.m_162399_() >> 4; cx++)
                    for (int cz = hall.m_162398_() >> 4; cz <= hall.m_162401_() >> 4; cz++) {
                        // Positions where no chunk is returned are skipped, so only chunks the
                        // server returns here get swept.
                        LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                        if (chunk == null) continue;
                        for (var entity : List.copyOf(chunk.m_62954_().values()))
                            if (hall.m_71051_(entity.m_58899_())) clearRuin(level, entity);
                    }
            }
    }

    /**
     * A block entity counts as lootr when its type is registered in the lootr namespace. An
     * unregistered type gives a null key and counts as not lootr.
     */
    public static boolean lootr(BlockEntity entity) {
        ResourceLocation id = ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(entity.m_58903_());
        return id != null && id.m_135827_().equals("lootr");
    }

    private VillageLoot() {}
}
