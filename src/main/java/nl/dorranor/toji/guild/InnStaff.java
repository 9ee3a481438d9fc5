/*
 * Places the resident NPCs of a town's inn or guild hall once the positions around it have been
 * ready for at least 80 ticks, and records progress in town.innStaffVersion so that finished towns
 * are skipped. ensure is the entry point: towns with a new guild go to ensureGuild, which waits
 * and then calls spawnGuildVisitors. Older inns get an innkeeper, a barmaid and three bed-bound
 * travelers in one pass and are marked version 1. The per-level WAIT map holds the tick at which
 * each town was first seen ready. Its entries are dropped when a town finishes, when a guild area
 * stops being ready, or all at once by clear.
 */
package nl.dorranor.toji.guild;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.village.JujutsuSorcerer;
import nl.dorranor.toji.village.SorcererBeds;
import nl.dorranor.toji.village.VillageTheme;

/**
 * Spawns a town's innkeeper, barmaid and resident travelers once the inn area has stayed loaded
 * for a short while, and records the result in the town's inn staff version.
 */
final class InnStaff {
    /**
     * For each level, maps a town id to the game tick at which its area was first found ready;
     * identity keys tie the entries to that exact level instance until clear runs.
     */
    private static final Map<ServerLevel, Map<Long, Long>> WAIT =
            new IdentityHashMap<>();

    static void ensure(ServerLevel level, GuildData.Town town) {
        if (town.newGuild()) {
            ensureGuild(level, town);
            return;
        }
        // Version 1 or higher means the older inn staff was already placed.
        if (town.innStaffVersion >= 1) {
            return;
        }
        List<BlockPos> points = List.of(
                new BlockPos(10, 1, 3), new BlockPos(20, 1, 19),
                new BlockPos(14, 6, 4),
                new BlockPos(6, 6, 17),
                new BlockPos(14, 6, 17));
        // All five inn-local points, converted to world coordinates, must pass the level's
        // position check; otherwise nothing spawns on this call and any recorded start tick is
        // kept.
        if (points.stream().map(point -> InnLife.local(town, point))
                .anyMatch(point -> !level.m_143340_(point))) {
            return;
        }
        Map<Long, Long> starts = WAIT.computeIfAbsent(
                level, key -> new HashMap<>());
        long now = level.m_46467_();
        // The first ready call stores now and returns, and spawning starts once 80 ticks have
        // passed; e.g. first seen at tick 1000, the call at 1080 proceeds.
        if (now - starts.computeIfAbsent(town.id(), key -> now) < 80L) {
            return;
        }
        BlockPos min = InnLife.local(town, BlockPos.f_121853_);
        BlockPos max = InnLife.local(town, new BlockPos(26, 16, 24));
        // Inn-local corners (0,0,0) and (26,16,24) span the inn, and inflating the box by 2 also
        // catches staff standing just outside it.
        AABB box = new AABB(min, max).m_82400_(2.0);
        List<GuildClerk> staff = level.m_6443_(
                GuildClerk.class, box, LivingEntity::m_6084_);
        BlockPos desk = InnLife.local(town, new BlockPos(20, 1, 19));
        for (GuildClerk npc : staff) {
            // Innkeepers more than 2 blocks from the desk (squared distance above 4) are moved
            // back to it, facing the inn's rotated west; Barmaid is excluded here and below so a
            // barmaid is never counted as the innkeeper.
            if (npc instanceof Innkeeper && !(npc instanceof Barmaid)
                    && npc.m_20238_(Vec3.m_82539_(desk)) > 4.0) {
                npc.relocateDesk(Vec3.m_82539_(desk),
                        town.innRotation.m_55954_(Direction.WEST).m_122435_());
            }
        }
        if (staff.stream().noneMatch(clerk -> clerk instanceof Innkeeper
                && !(clerk instanceof Barmaid))) {
            Innkeeper npc = TojiContent.INNKEEPER
                    .get().m_20615_(level);
            npc.m_7678_(desk.m_123341_() + 0.5, desk.m_123342_(),
                    desk.m_123343_() + 0.5,
                    town.innRotation.m_55954_(Direction.WEST).m_122435_(), 0.0F);
            level.m_7967_(npc);
        }
        if (staff.stream().noneMatch(Barmaid.class::isInstance)) {
            Barmaid npc = TojiContent.BARMAID.get().m_20615_(level);
            BlockPos pos = InnLife.local(town, new BlockPos(10, 1, 3));
            npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(),
                    pos.m_123343_() + 0.5,
                    town.innRotation.m_55954_(Direction.SOUTH).m_122435_(), 0.0F);
            level.m_7967_(npc);
        }
        // Only live sorcerers that InnLife marks as travelers count, and each one carries the bed
        // index it was spawned for.
        List<JujutsuSorcerer> visitors = level.m_6443_(
                JujutsuSorcerer.class, box,
                sorcerer -> sorcerer.m_6084_() && InnLife.traveler(sorcerer));
        // Inn-local beds for traveler indexes 0, 1 and 2; each traveler is placed one block east
        // of its bed.
        int[][] beds = {{13, 6, 4}, {5, 6, 17}, {13, 6, 17}};
        for (int i = 0; i < beds.length; i++) {
            int index = i;
            // A slot with no matching traveler gets a new one; a missing InnTravelerIndex reads as
            // 0, so an untagged traveler fills slot 0.
            if (!visitors.stream().anyMatch(sorcerer -> sorcerer
                    .getPersistentData().m_128451_("InnTravelerIndex") == index)) {
                BlockPos local = new BlockPos(
                        beds[i][0], beds[i][1], beds[i][2]);
                BlockPos bed = InnLife.local(town, local);
                BlockPos at = InnLife.local(town, local.m_122029_());
                // Meidenlife towns get the jujutsu sorcerer type, and all others get the horserer
                // type cast to JujutsuSorcerer.
                JujutsuSorcerer npc = town.theme == VillageTheme.MEIDENLIFE
                        ? TojiContent.JUJUTSU_SORCERER.get()
                                .m_20615_(level)
                        : (JujutsuSorcerer) TojiContent.HORSERER.get()
                                .m_20615_(level);
                npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(),
                        at.m_123343_() + 0.5,
                        town.innRotation.m_55954_(Direction.SOUTH).m_122435_(), 0.0F);
                npc.m_6518_(level, level.m_6436_(at), MobSpawnType.STRUCTURE,
                        null, null);
                npc.assignBed(bed);
                npc.villageHome(bed);
                npc.m_21573_().m_26529_(4.0F);
                // These tags let later calls recognise this traveler and its bed slot.
                npc.getPersistentData().m_128379_("InnTraveler", true);
                npc.getPersistentData().m_128405_("InnTravelerIndex", i);
                level.m_7967_(npc);
            }
        }
        // Version 1 is set after this single pass whatever each spawn returned, and the wait entry
        // is removed so it cannot linger.
        town.innStaffVersion = 1;
        GuildData.get(level).m_77762_();
        starts.remove(town.id());
    }

    private static void ensureGuild(ServerLevel level, GuildData.Town town) {
        // Guild staff spawn only after the hall is repaired, and version 2 means every traveler
        // slot is filled.
        if (!town.guildRepaired || town.innStaffVersion >= 2) {
            return;
        }
        var bounds = GuildHall.bounds(town);
        // Visits each chunk overlapping the hall bounds by shifting block coordinates right by 4;
        // e.g. x 35..50 gives chunks 2..3, checked at blocks 32 and 48 at the guild origin's
        // height.
        for (int x = bounds.m_162395_() >> 4;
                x <= bounds.m_162399_() >> 4; x++) {
            for (int z = bounds.m_162398_() >> 4;
                    z <= bounds.m_162401_() >> 4; z++) {
                if (!level.m_143340_(new BlockPos(x << 4,
                        town.guildOrigin.m_123342_(), z << 4))) {
                    // A failed check discards the start tick, so the 80-tick wait starts again
                    // from zero once the whole hall is ready.
                    Map<Long, Long> pending = WAIT.get(level);
                    if (pending != null) {
                        pending.remove(town.id());
                    }
                    return;
                }
            }
        }
        Map<Long, Long> starts = WAIT.computeIfAbsent(
                level, key -> new HashMap<>());
        long now = level.m_46467_();
        if (now - starts.computeIfAbsent(town.id(), key -> now) < 80L) {
            return;
        }
        // spawnGuildVisitors may leave slots unfilled; the start tick is then kept, so later calls
        // retry without waiting again.
        spawnGuildVisitors(level, town);
        if (town.innStaffVersion >= 2) {
            starts.remove(town.id());
        }
    }

    static void spawnGuildVisitors(ServerLevel level, GuildData.Town town) {
        // These guards repeat those in ensureGuild because this method can also be called directly
        // from within the package.
        if (!town.newGuild() || !town.guildRepaired || town.innStaffVersion >= 2) {
            return;
        }
        var bounds = town.bounds;
        // The search covers the town bounds plus 8 blocks on each side over the full build height;
        // +9 on the max side covers the inclusive maximum block.
        List<JujutsuSorcerer> visitors = level.m_6443_(JujutsuSorcerer.class,
                new AABB(bounds.m_162395_() - 8, level.m_141937_(),
                        bounds.m_162398_() - 8, bounds.m_162399_() + 9,
                        level.m_151558_(), bounds.m_162401_() + 9),
                sorcerer -> sorcerer.m_6084_() && InnLife.traveler(sorcerer));
        // A negative version stores the bitmask of placed travelers as -(mask + 1).
        int mask = town.innStaffVersion < 0
                ? Math.min(7, -town.innStaffVersion - 1) : 0;
        // Decoding example: version -6 gives mask 5, so slots 0 and 2 are skipped, while versions
        // 0 and 1 give mask 0.
        for (int i = 0; i < GuildHall.TRAVELER_BEDS.size(); i++) {
            if ((mask & (1 << i)) != 0) {
                continue;
            }
            int index = i;
            // An existing traveler with this index is reused if it has no town tag or this town's
            // id; writing the id claims it, so another town's search will not take it.
            JujutsuSorcerer existing = visitors.stream()
                    .filter(sorcerer -> sorcerer.getPersistentData()
                            .m_128451_("InnTravelerIndex") == index
                        && (!sorcerer.getPersistentData()
                                .m_128441_("InnTravelerTown")
                            || sorcerer.getPersistentData()
                                    .m_128454_("InnTravelerTown")
                                    == town.id()))
                    .findFirst().orElse(null);
            if (existing != null) {
                existing.getPersistentData().m_128356_("InnTravelerTown", town.id());
                mask |= 1 << i;
                // Progress is written after each slot, so finished slots survive between calls;
                // e.g. mask 1 is stored as version -2.
                town.innStaffVersion = -(mask + 1);
                GuildData.get(level).m_77762_();
                continue;
            }
            BlockPos bed = GuildHall.local(town, GuildHall.TRAVELER_BEDS.get(i));
            BlockPos at = GuildHall.local(town, GuildHall.TRAVELER_SPOTS.get(i));
            // Skips the slot if the spawn spot fails the level check, the bed is missing, or the
            // block below has no collision shape to stand on.
            if (!level.m_46805_(at) || !SorcererBeds.exists(level, bed)
                    || level.m_8055_(at.m_7495_()).m_60812_(level, at.m_7495_()).m_83281_()) {
                continue;
            }
            JujutsuSorcerer npc = town.theme == VillageTheme.MEIDENLIFE
                    ? TojiContent.JUJUTSU_SORCERER.get().m_20615_(level)
                    : (JujutsuSorcerer) TojiContent.HORSERER.get().m_20615_(level);
            if (npc == null) {
                continue;
            }
            var shape = level.m_8055_(at).m_60812_(level, at);
            // lift is the top of the spot's own collision shape; e.g. a carpet of height 0.0625
            // raises the NPC onto it, while a 0.5 slab exceeds 0.25 and the slot is skipped for
            // now.
            double lift = shape.m_83281_() ? 0.0
                    : shape.m_83297_(Direction.Axis.Y);
            if (lift > 0.25) {
                continue;
            }
            npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_() + lift,
                    at.m_123343_() + 0.5, GuildHall.staffYaw(town), 0.0F);
            // Skips the slot when the placed NPC would overlap a collision shape.
            if (!level.m_45786_(npc)) {
                continue;
            }
            npc.m_6518_(level, level.m_6436_(at), MobSpawnType.STRUCTURE,
                    null, null);
            npc.assignBed(bed);
            npc.villageHome(bed);
            npc.m_21573_().m_26529_(4.0F);
            var data = npc.getPersistentData();
            data.m_128379_("InnTraveler", true);
            data.m_128405_("InnTravelerIndex", i);
            data.m_128356_("InnTravelerTown", town.id());
            // The bit is set only when the level accepts the entity, so a refused spawn is tried
            // again on a later call.
            if (level.m_7967_(npc)) {
                mask |= 1 << i;
                town.innStaffVersion = -(mask + 1);
                GuildData.get(level).m_77762_();
            }
        }
        // Mask 7 means slots 0, 1 and 2 are all placed, and version 2 stops any further calls.
        if (mask == 7) {
            town.innStaffVersion = 2;
            GuildData.get(level).m_77762_();
        }
    }

    /**
     * Drops every wait entry for every level, which restarts all pending countdowns.
     */
    static void clear() {
        WAIT.clear();
    }

    private InnStaff() {
    }
}
