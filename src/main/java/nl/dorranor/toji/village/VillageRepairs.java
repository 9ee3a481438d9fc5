package nl.dorranor.toji.village;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.guild.GuildData;
import nl.dorranor.toji.guild.GuildHall;
import nl.dorranor.toji.guild.InnLife;

/**
 * Lists the buildings of a town that can be repaired and rebuilds any of them
 * from its original structure piece. Chest contents are saved and put back,
 * Lootr chests keep their data, and item drops inside the building are
 * suppressed while it is rebuilt.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class VillageRepairs {

    private VillageRepairs() {}

    /** A repairable building: its in-game name (numbered when names repeat),
        center for navigation, bounds for rebuilding, and regeneration
        piece (null for the Guild Hall, whose template is looked up on rebuild). */
    public record Building(String name, BlockPos center, BoundingBox box, SocietyBuildingPiece piece, boolean guild) {}

    /** Pending rebuild confirmations, one per player. */
    private static final Map<UUID, long[]> PENDING = new HashMap<>();   // playerId → {buildingIndex, expiresTick}
    /** Town id → earliest tick new residents may be invited again. */
    private static final Map<Long, Long> INVITED = new HashMap<>();

    /** Area and level in which item drops are suppressed while a building is rebuilt. */
    private static BoundingBox capturing;
    private static ServerLevel capturingLevel;

    /** "building_dojo" → "Dojo" — readable names for template ids. */
    private static String pretty(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        name = switch (name) {
            case "building_dojo" -> "Dojo";
            case "school", "school_campus", "school_academy" -> "School";
            case "training_area" -> "Training yard";
            case "royal_temple", "royal_pagoda_temple" -> "Royal temple";
            case "god_temple" -> "God temple";
            case "heaven_stable" -> "Heaven stable";
            case "fightingground" -> "Fighting ground";
            case "broken_inn" -> "Burned inn";
            case "cottage_horseshoe" -> "Horseshoe cottage";
            case "cottage_horseshoe_mint" -> "Horse doctor's cottage";
            case "cottage_cloud" -> "Cloud cottage";
            case "cottage_carousel" -> "Carousel house";
            case "cottage_pony_loft" -> "Pony loft";
            case "cottage_glitter_castle" -> "Glitter castle";
            default -> name;
        };
        // Unmapped template ids ("shed_1") are turned into capitalised words,
        // dropping number-only parts; names that are already readable pass
        // through unchanged.
        if (name.contains("_") || Character.isLowerCase(name.charAt(0))) {
            StringBuilder b = new StringBuilder();
            for (String word : name.replace('_', ' ').split(" ")) {
                if (word.isEmpty() || word.chars().allMatch(Character::isDigit)) continue;
                if (b.length() > 0) b.append(' ');
                b.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            // If every part was a number, the generic name is used.
            name = b.length() == 0 ? "Building" : b.toString();
        }
        return name;
    }

    /** Every building that can be repaired, Guild Hall first, numbered
        "name N" wherever a name repeats. A repaired inn is no longer listed. */
    public static List<Building> buildings(ServerLevel level, GuildData.Town town) {
        List<Building> out = new ArrayList<>();
        // The Guild Hall is listed only when the town has its new guild.
        if (town.newGuild()) out.add(new Building("Adventurers Guild",
                GuildHall.bounds(town).m_162394_(), GuildHall.bounds(town), null, true));
        Structure structure = level.m_9598_().m_175515_(Registries.f_256944_)
                .m_7745_(town.theme.structureId());
        if (structure == null) return out;
        HashMap<String, Integer> counts = new HashMap<>();
        HashSet<String> seen = new HashSet<>();
        for (StructureStart start : VillageStartIndex.starts(level, structure)) {
            // Only starts that overlap the town's bounds belong to this town.
            if (!start.m_73601_().m_71049_(town.bounds)) continue;
            for (StructurePiece piece : start.m_73602_()) {
                if (!(piece instanceof SocietyBuildingPiece b)) continue;
                ResourceLocation id = b.templateId();
                String path = id.m_135815_();
                if (GuildHall.template(id)) continue;                   // guild hall pieces are listed separately
                if (path.endsWith("broken_inn") && town.innRepaired) continue; // inn already repaired
                // The same piece can be reached from more than one start. Pieces are counted once
                // per bounding box.
                if (!seen.add(b.m_73547_().toString())) continue;
                String name = pretty(path);
                // The first building with a name keeps the bare name and later ones get "name 2",
                // "name 3". The loop below then renames the first one to "name 1".
                int n = counts.merge(name, 1, Integer::sum);
                out.add(new Building(n > 1 ? name + " " + n : name,
                        b.m_73547_().m_162394_(), b.m_73547_(), b, false));
            }
        }
        // A duplicated name must be numbered on both buildings, not just the second.
        for (int i = 0; i < out.size(); i++) {
            Building b = out.get(i);
            if (counts.getOrDefault(b.name, 0) > 1) {
                out.set(i, new Building(b.name + " 1", b.center, b.box, b.piece, b.guild));
            }
        }
        // The Guild Hall comes first.
        out.sort(Comparator.comparing(b -> !b.guild));
        return out;
    }

    /** "142 blocks south-east" — distance and compass direction. */
    public static String where(BlockPos from, BlockPos to) {
        int dx = to.m_123341_() - from.m_123341_();
        int dz = to.m_123343_() - from.m_123343_();
        int d = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        if (d < 8) return "right here";
        String[] names = {"south", "south-west", "west", "north-west", "north", "north-east", "east", "south-east"};
        double angle = Math.toDegrees(Math.atan2(-dx, dz));   // 0 = south, compass style
        // Example: dx=100, dz=100 gives atan2(-100, 100) = -45°, floorMod gives 315, and 315/45 =
        // 7 is "south-east". The % 8 folds angles from 338° upward, which round to index 8, back
        // to "south".
        int i = (int) Math.round(Math.floorMod((int) Math.round(angle), 360) / 45.0) % 8;
        return d + " blocks " + names[i];
    }

    private static boolean loaded(ServerLevel level, BoundingBox box) {
        // Shifting by 4 turns block coordinates into chunk coordinates. For example, x = -1 is
        // chunk -1 and x = 17 is chunk 1. Every chunk the box touches must be loaded.
        for (int x = box.m_162395_() >> 4; x <= box.m_162399_() >> 4; x++)
            for (int z = box.m_162398_() >> 4; z <= box.m_162401_() >> 4; z++)
                if (!level.m_7232_(x, z)) return false;
        return true;
    }

    /** Two-step confirmation: the first press explains what a rebuild does, the
        second (within 10 seconds, same building) rebuilds it. Rebuilds are
        limited to one per player every 30 seconds. */
    public static String request(ServerPlayer player, GuildData.Town town, int index) {
        ServerLevel level = player.m_284548_();
        List<Building> list = buildings(level, town);
        if (index < 0 || index >= list.size()) return "I can't find that building in the town records anymore.";
        Building b = list.get(index);
        long now = level.m_46467_();
        long[] pending = PENDING.get(player.m_20148_());
        // A new confirmation starts when none is pending, when it was for another list index, or
        // when it has expired. 200 ticks is 10 seconds at 20 ticks per second.
        if (pending == null || pending[0] != index || now > pending[1]) {
            PENDING.put(player.m_20148_(), new long[]{index, now + 200});
            return "Rebuild the " + b.name() + " from its original plans? Blocks inside go back to how they were "
                    + "built; items in its chests are kept. Press Rebuild again to confirm.";
        }
        // The confirmation is used up before the cooldown and chunk checks, so a refused rebuild
        // needs both presses again.
        PENDING.remove(player.m_20148_());
        if (now < NEXT.getOrDefault(player.m_20148_(), 0L)) {
            return "The repair crew is still catching its breath. Give them half a minute.";
        }
        if (!loaded(level, b.box)) {
            return "Part of the " + b.name() + " is too far away for the crew right now. "
                    + "Walk a little closer and ask again.";
        }
        rebuild(level, town, b);
        // The 30-second cooldown (600 ticks) starts only after a rebuild has actually run.
        NEXT.put(player.m_20148_(), now + 600);
        return "Done! The repair crew rebuilt the " + b.name() + " from its original plans.";
    }

    private static final Map<UUID, Long> NEXT = new HashMap<>();   // playerId → earliest tick for the next rebuild

    static void rebuild(ServerLevel level, GuildData.Town town, Building b) {
        // 1) Save chest contents and Lootr chest data; clear other block entities.
        LinkedHashMap<BlockPos, List<ItemStack>> saved = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, Map.Entry<BlockState, CompoundTag>> lootr = new LinkedHashMap<>();
        for (BlockPos pos : BlockPos.m_121976_(b.box.m_162395_(), b.box.m_162396_(), b.box.m_162398_(),
                b.box.m_162399_(), b.box.m_162400_(), b.box.m_162401_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be == null) continue;
            if (VillageLoot.lootr(be)) {
                // The positions from betweenClosed are one reused mutable object, so the map key
                // must be an immutable copy or every entry would end up at the last position.
                lootr.put(pos.m_7949_(), Map.entry(level.m_8055_(pos), be.m_187480_()));
            } else if (be instanceof Container c && !c.m_7983_()) {
                List<ItemStack> items = new ArrayList<>();
                for (int i = 0; i < c.m_6643_(); i++) {
                    ItemStack s = c.m_8020_(i);
                    // Stacks are copied because the container is emptied next. Emptying it keeps
                    // the chest from dropping them when it is replaced.
                    // Empty slots are kept too, so each stack's list index is its original slot.
                    items.add(s.m_41777_());
                }
                c.m_6211_();
                saved.put(pos.m_7949_(), items);
            } else {
                // Other block entities are cleared so their contents don't drop
                // when the blocks are replaced.
                Clearable.m_18908_(be);
            }
        }

        // 2) Place the original blocks with item drops suppressed, then remove
        //    loot tables from plain chests so they don't refill.
        capturing = b.box.m_191961_(2);
        capturingLevel = level;
        VillageLoot.rebuilding(true);
        try {
            if (b.guild) {
                ResourceLocation id = GuildHall.template(town, town.guildRepaired);
                // If the template can't be found, nothing is placed. Saved chest items then go
                // back into the containers still standing.
                StructureTemplate template = level.m_215082_().m_230407_(id).orElse(null);
                if (template != null) {
                    // Clear the current footprint first so leftover blocks don't
                    // remain inside the placed template.
                    SocietyBuildingPiece.clear(level, b.box);
                    template.m_230328_(level, town.guildOrigin, town.guildOrigin,
                            GuildHall.settings(town).m_74392_(true), level.f_46441_, 2);
                }
            } else {
                b.piece.rebuild(level);
            }
        } finally {
            capturing = null;
            capturingLevel = null;
            VillageLoot.rebuilding(false);
        }
        for (BlockPos pos : BlockPos.m_121976_(b.box.m_162395_(), b.box.m_162396_(), b.box.m_162398_(),
                b.box.m_162399_(), b.box.m_162400_(), b.box.m_162401_())) {
            // Lootr chests are skipped here. Their data is restored from the saved tags below.
            if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity chest && !VillageLoot.lootr(chest)) {
                chest.m_59626_(null, 0L);
            }
        }

        // 3) Restore Lootr chests and put saved items back; whatever doesn't
        //    fit is dropped above the container.
        lootr.forEach((pos, old) -> {
            // Flag 18 is 2 | 16: clients get the update and neighbor shape updates are skipped.
            // The saved tag is loaded after this, so the restored loot data survives the
            // loot-table wipe above.
            level.m_7731_(pos, old.getKey(), 18);
            BlockEntity be = level.m_7702_(pos);
            if (be != null) {
                be.m_142466_(old.getValue());
                be.m_6596_();
            }
        });
        saved.forEach((pos, items) -> {
            // If the rebuilt block here is no longer a container, every saved stack is dropped.
            Container c = level.m_7702_(pos) instanceof Container cc ? cc : null;
            // First each stack goes back to its original slot if that is empty (a furnace's
            // output slot too, which m_7013_ refuses), so no other stack takes it before.
            for (int j = 0; c != null && j < Math.min(items.size(), c.m_6643_()); j++) {
                if (!items.get(j).m_41619_() && c.m_8020_(j).m_41619_()) {
                    c.m_6836_(j, items.get(j).m_41777_());
                    items.get(j).m_41764_(0);
                }
            }
            for (ItemStack stack : items) {
                if (c != null) {
                    // Otherwise an empty slot that accepts it takes the whole remaining stack. A
                    // matching slot is topped up to its max. Example: 40 saved onto a slot holding
                    // 60 of the same item (max 64) moves 4 and leaves 36 to place.
                    for (int i = 0; i < c.m_6643_() && !stack.m_41619_(); i++) {
                        ItemStack slot = c.m_8020_(i);
                        if (slot.m_41619_() && c.m_7013_(i, stack)) {
                            c.m_6836_(i, stack.m_41777_());
                            stack.m_41764_(0);
                        } else if (ItemStack.m_150942_(slot, stack) && slot.m_41613_() < slot.m_41741_()) {
                            int move = Math.min(stack.m_41613_(), slot.m_41741_() - slot.m_41613_());
                            slot.m_41769_(move);
                            stack.m_41774_(move);
                        }
                    }
                }
                // Leftovers are dropped after drop suppression has ended, so they are not
                // cancelled. They land at the block's center, one block up.
                if (!stack.m_41619_()) Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, stack);
            }
            if (c != null) c.m_6596_();
        });

        BlockPos c = b.center;
        level.m_8767_(ParticleTypes.f_123796_, c.m_123341_() + 0.5, c.m_123342_() + 2, c.m_123343_() + 0.5,
                60, b.box.m_71056_() / 3.0, 2.0, b.box.m_71058_() / 3.0, 0.02);
        level.m_5594_(null, c, SoundEvents.f_11671_, SoundSource.BLOCKS, 0.8f, 1.2f);
    }

    /** Living adult townspeople of this town (heads, school members and travelers excluded). */
    private static List<JujutsuSorcerer> residents(ServerLevel level, GuildData.Town town) {
        BoundingBox b = town.bounds;
        // BoundingBox maxima are inclusive, so the AABB extends one block further. The box covers
        // the level's full height.
        return level.m_6443_(JujutsuSorcerer.class,
                new AABB(b.m_162395_(), level.m_141937_(), b.m_162398_(),
                        b.m_162399_() + 1, level.m_151558_(), b.m_162401_() + 1),
                n -> n.m_6084_() && !(n instanceof SorcererHead) && !n.child()
                        && !n.schoolMember() && !InnLife.traveler(n));
    }

    /** Brings in new residents until the town has two adults: at most once a
        day per town, and only when a free bed is available for each. */
    public static String invite(ServerLevel level, GuildData.Town town) {
        int adults = residents(level, town).size();
        if (adults >= 2) return "The town has enough residents to grow on its own. "
                + "Feed them bread and they'll raise families while there are free beds.";
        long now = level.m_46467_();
        if (now < INVITED.getOrDefault(town.id(), 0L)) return "Word is already out on the roads. "
                + "New residents need a day to arrive.";
        // Spawn near the guild hall entrance, or the town center without one.
        BlockPos near = GuildHall.entrance(town) != null ? GuildHall.entrance(town) : town.center;
        int spawned = 0;
        // This asks for only as many newcomers as are missing to reach two adults, and each one
        // needs its own free bed.
        for (int i = 0; i < 2 - adults; i++) {
            BlockPos bed = SorcererBeds.findAvailable(level, town.center, 64);
            if (bed == null) break;
            EntityType<? extends JujutsuSorcerer> type = town.theme == VillageTheme.MEIDENLIFE
                    ? (level.f_46441_.m_188499_() ? TojiContent.MEIDENLIFE_SORCERER.get() : TojiContent.HORSERER.get())
                    : TojiContent.JUJUTSU_SORCERER.get();
            JujutsuSorcerer npc = type.m_20615_(level);
            if (npc == null) break;
            boolean placed = false;
            for (int k = 0; k < 20 && !placed; k++) {
                // nextInt(9) - 4 gives an offset from -4 to 4 on each axis.
                int x = near.m_123341_() + level.f_46441_.m_188503_(9) - 4;
                int z = near.m_123343_() + level.f_46441_.m_188503_(9) - 4;
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                if (!level.m_46805_(new BlockPos(x, y, z))) continue;
                npc.m_7678_(x + 0.5, y, z + 0.5, level.f_46441_.m_188501_() * 360f, 0f);
                // A spot counts only if the sorcerer fits without collisions and there is no fluid
                // at its feet.
                placed = level.m_45786_(npc) && level.m_6425_(new BlockPos(x, y, z)).m_76178_();
            }
            // If one newcomer can't be placed, no further ones are tried.
            if (!placed) break;
            npc.m_6518_(level, level.m_6436_(npc.m_20183_()), MobSpawnType.EVENT, null, null);
            npc.villageHome(bed);
            npc.assignBed(bed);
            npc.getPersistentData().m_128405_("TojiFood", 12); // starting food
            if (level.m_7967_(npc)) {
                spawned++;
                level.m_8767_(ParticleTypes.f_123796_, npc.m_20185_(), npc.m_20186_() + 1, npc.m_20189_(), 12, 0.4, 0.6, 0.4, 0.02);
            }
        }
        if (spawned == 0) return "There's no free bed in town for newcomers. "
                + "Rebuild a house or place a bed first.";
        // The one-day wait (24000 ticks) starts only when at least one resident arrived.
        INVITED.put(town.id(), now + 24000L);
        return spawned == 1
                ? "A new resident moved in! Feed the residents bread and they'll raise families while beds are free."
                : "Two new residents moved in! Feed them bread and they'll raise families while beds are free.";
    }

    // Item entities that appear inside a building while it is being rebuilt
    // are cancelled, so replaced blocks drop nothing.

    @SubscribeEvent
    public static void noDrops(EntityJoinLevelEvent e) {
        // The level is compared too, so a rebuild in one dimension doesn't cancel drops at the
        // same coordinates in another.
        if (capturing != null && e.getLevel() == capturingLevel
                && e.getEntity() instanceof ItemEntity item && capturing.m_71051_(item.m_20183_())) {
            e.setCanceled(true);
        }
    }

    public static void clear() {
        PENDING.clear();
        NEXT.clear();
        INVITED.clear();
    }
    /**
     * These maps are static, so they are emptied when the server stops. Otherwise state would
     * carry into the next world loaded in the same process.
     */
    @SubscribeEvent public static void repairsStopped(ServerStoppedEvent e) { clear(); }
}
