/*
 * Locates beds for sorcerers. exists checks for the head half of a bed, valid adds the
 * inn-reservation and occupancy checks, and findAvailable scans a box around an origin for the
 * closest valid bed that SchoolLife does not reserve and that no nearby sorcerer passing the
 * entity filter already has assigned.
 */
package nl.dorranor.toji.village;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;

import nl.dorranor.toji.guild.InnLife;

/** Bed lookup and validation shared by the sorcerers. */
public final class SorcererBeds {
    private SorcererBeds() {}

    public static boolean exists(ServerLevel level, BlockPos pos) {
        // Returns false before reading the block when the level check on pos fails.
        if (!level.m_46805_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        // Only the head half counts, so each bed is found at a single position.
        return state.m_204336_(BlockTags.f_13038_)
                && state.m_61138_(BedBlock.f_49440_)
                && state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD;
    }

    public static boolean valid(ServerLevel level, BlockPos pos) {
        // Beds reserved for inn guests are never valid.
        if (InnLife.reservedGuestBed(level, pos)) return false;
        // The second bed property, where the state has it, must be false for the bed to count.
        return exists(level, pos) &&
                (!level.m_8055_(pos).m_61138_(BedBlock.f_49441_)
                        || !level.m_8055_(pos).m_61143_(BedBlock.f_49441_));
    }

    public static BlockPos findAvailable(ServerLevel level, BlockPos origin, int radius) {
        double best = Double.POSITIVE_INFINITY;
        BlockPos bestBed = null;
        // Sorcerers are collected once, from a box 20 blocks wider than the scan, so one standing
        // outside the scan whose assigned bed lies inside still blocks that bed.
        AABB area = new AABB(origin).m_82400_(radius + 20);
        List<JujutsuSorcerer> sorcerers =
                level.m_6443_(JujutsuSorcerer.class, area, g -> g.m_6084_());
        // Scans (2r + 1)² columns over nine Y levels, so radius 8 means 2601 checks. Only a
        // strictly smaller distance replaces the best, so ties keep the first bed in x, then z,
        // then y order; the result is null when no bed passes.
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++)
                for (int y = -4; y <= 4; y++) {
                    BlockPos bed = origin.m_7918_(x, y, z);
                    if (!valid(level, bed) || SchoolLife.reservedBed(level, bed)) continue;
                    boolean claimed = sorcerers.stream()
                            .anyMatch(g -> bed.equals(g.assignedBed()));
                    if (claimed) continue;
                    double distance = bed.m_123331_(origin);
                    if (distance < best) { best = distance; bestBed = bed.m_7949_(); }
                }
        return bestBed;
    }
}
