/*
 * Removes terrain inside a capsule, meaning every block whose centre lies within a radius of a
 * line segment, either by turning the blocks into moving falling-block entities or by erasing
 * them. Both paths scan the bounding box of the segment padded by the rounded-up radius, and skip
 * cells that are outside the capsule, not loaded, or refused by TechniqueTerrain.allowed. A budget
 * caps how many blocks one call takes. sweep picks the path: a non-null velocity launches the
 * blocks, and a null one erases them inside TechniqueLoot.withoutDrops, reporting each removed
 * block to an optional callback. red launches a short column that is also clipped to a distance
 * from its origin.
 */
package nl.dorranor.toji.abilities.gojo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.effects.TechniqueLoot;
import nl.dorranor.toji.effects.TechniqueTerrain;

/** Carves or launches terrain blocks around a segment. */
final class GojoTerrain {
    /**
     * Returns the squared distance from point to the nearest point of the segment. `length` holds
     * the squared length, so dot(point - start, path) / length is already the fraction along the
     * segment, and it is clamped to [0, 1]. A segment shorter than the 1e-9 threshold uses t = 0,
     * which measures to start, so passing start == end turns the capsule into a sphere. For
     * example, start (0,0,0), end (10,0,0) and point (4,3,0) give t = 0.4, a nearest point of
     * (4,0,0) and a result of 9.
     */
    static double distanceSquared(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 path = end.m_82546_(start);
        double length = path.m_82556_();
        double t = length < 1.0E-9 ? 0 :
                Mth.m_14008_(point.m_82546_(start).m_82526_(path) / length, 0, 1);
        return point.m_82557_(start.m_82549_(path.m_82490_(t)));
    }

    /**
     * The short overload always checks at the non-maximum level.
     */
    static boolean allowed(ServerPlayer p, BlockPos pos, BlockState block) {
        return TechniqueTerrain.allowed(p, pos, block, false);
    }
    static boolean allowed(ServerPlayer p, BlockPos pos, BlockState block, boolean maximum) {
        return TechniqueTerrain.allowed(p, pos, block, maximum);
    }

    /**
     * Keeps the state read during the scan so the entity can still be built from it after the cell
     * has been set to air.
     */
    private record Flying(BlockPos pos, BlockState state) {}

    /**
     * Unclipped launch: a null limitOrigin disables the range test, so the 0 range is never read.
     */
    private static int launch(ServerPlayer p, Vec3 start, Vec3 end,
                              double radius, int budget, Vec3 velocity) {
        return launch(p, start, end, radius, budget, velocity, null, 0);
    }

    /** Launches the solid blocks in a short column in front of the caster's eyes. */
    static int red(ServerPlayer p, Vec3 direction, Vec3 velocity) {
        // The column runs from the eye position to six times direction ahead, radius 1.5, with at
        // most 512 blocks. The extra range of 6 from the eye trims the rounded far end of the
        // capsule.
        Vec3 origin = p.m_146892_();
        return launch(p, origin, origin.m_82549_(direction.m_82490_(6)),
                1.5, 512, velocity, origin, 6);
    }

    /**
     * Works in three passes: collect every qualifying block first, then clear all of them, then
     * spawn one entity per block. Because of this order, no entity exists until the whole
     * selection is final.
     */
    private static int launch(ServerPlayer p, Vec3 start, Vec3 end,
                              double radius, int budget, Vec3 velocity,
                              Vec3 limitOrigin, double range) {
        List<Flying> blocks = new ArrayList<>();
        // Pads the scan box by the rounded-up radius, so every cell whose centre can be within
        // range is visited. For example, a radius of 1.5 pads by 2.
        int extent = (int) Math.ceil(radius);
        for (BlockPos mutable : BlockPos.m_121940_(
                BlockPos.m_274561_(Math.min(start.f_82479_, end.f_82479_) - extent, Math.min(start.f_82480_, end.f_82480_) - extent,
                        Math.min(start.f_82481_, end.f_82481_) - extent),
                BlockPos.m_274561_(Math.max(start.f_82479_, end.f_82479_) + extent, Math.max(start.f_82480_, end.f_82480_) + extent,
                        Math.max(start.f_82481_, end.f_82481_) + extent))) {
            // The budget is checked before the next cell is tested, so at most `budget` blocks are
            // taken. When the cap is reached, the iteration order decides which blocks are kept.
            if (blocks.size() >= budget) break;
            // The iterator reuses one position object, so a separate copy is stored.
            BlockPos pos = mutable.m_7949_();
            Vec3 center = Vec3.m_82512_(pos);
            if (distanceSquared(center, start, end) > radius * radius) continue;
            if (limitOrigin != null && limitOrigin.m_82557_(center) > range * range) continue;
            if (!p.m_284548_().m_46805_(pos)) continue;
            BlockState state = p.m_9236_().m_8055_(pos);
            // Only solid, collidable, fluid-free cells without block entities that the terrain
            // rule allows are taken.
            if (state.m_60795_() || state.m_155947_() || !state.m_60819_().m_76178_()
                    || state.m_60812_(p.m_9236_(), pos).m_83281_()
                    || !allowed(p, pos, state)) continue;
            blocks.add(new Flying(pos, state));
        }
        // Every collected cell is set to air and gets its drops, using the saved state, an empty
        // tool and no block entity, before any entity is created.
        for (Flying block : blocks) {
            p.m_284548_().m_7731_(block.pos, Blocks.f_50016_.m_49966_(), 3);
            Block.m_49881_(block.state, p.m_284548_(), block.pos, null, p, ItemStack.f_41583_);
        }
        for (Flying block : blocks) {
            FallingBlockEntity falling =
                    FallingBlockEntity.m_201971_(p.m_9236_(), block.pos, block.state);
            falling.m_272001_();
            falling.f_31943_ = false;
            // Lift slightly so the first impulse is not lost against the ground.
            falling.m_6034_(falling.m_20185_(), falling.m_20186_() + 0.06, falling.m_20189_());
            falling.m_20256_(velocity);
            falling.f_19812_ = true;
            falling.f_19864_ = true;
        }
        // The count equals the number of blocks collected, and every one of them is spawned.
        return blocks.size();
    }

    /** Launches blocks when a velocity is given, otherwise erases them without drops. */
    static int sweep(ServerPlayer p, Vec3 start, Vec3 end,
                     double radius, int budget, Vec3 launch) {
        // No callback is given here, so erased blocks go unreported.
        return sweep(p, start, end, radius, budget, launch, null);
    }

    static int sweep(ServerPlayer p, Vec3 start, Vec3 end,
                     double radius, int budget, Vec3 launch,
                     BiConsumer<BlockPos, BlockState> destroyed) {
        // Defaults to the non-maximum terrain check.
        return sweep(p, start, end, radius, budget, launch, destroyed, false);
    }

    static int sweep(ServerPlayer p, Vec3 start, Vec3 end,
                     double radius, int budget, Vec3 launch,
                     BiConsumer<BlockPos, BlockState> destroyed,
                     boolean maximum) {
        // A non-null velocity takes the launch path, which ignores both `destroyed` and `maximum`.
        if (launch != null) return launch(p, start, end, radius, budget, launch);
        return TechniqueLoot.withoutDrops(() ->
                erase(p, start, end, radius, budget, destroyed, maximum));
    }

    /**
     * Removes blocks in scan order until `budget` removals have succeeded. Only removals that
     * actually changed the level are counted and passed to `destroyed`.
     */
    private static int erase(ServerPlayer p, Vec3 start, Vec3 end, double radius,
                             int budget, BiConsumer<BlockPos, BlockState> destroyed,
                             boolean maximum) {
        Vec3 launch = null;
        int extent = (int) Math.ceil(radius);
        int changed = 0;
        for (BlockPos pos : BlockPos.m_121940_(
                BlockPos.m_274561_(Math.min(start.f_82479_, end.f_82479_) - extent,
                        Math.min(start.f_82480_, end.f_82480_) - extent,
                        Math.min(start.f_82481_, end.f_82481_) - extent),
                BlockPos.m_274561_(Math.max(start.f_82479_, end.f_82479_) + extent,
                        Math.max(start.f_82480_, end.f_82480_) + extent,
                        Math.max(start.f_82481_, end.f_82481_) + extent))) {
            // `changed` counts only successful removals, so cells that are skipped or fail to
            // break do not use up the budget.
            if (changed >= budget) break;
            if (distanceSquared(Vec3.m_82512_(pos), start, end) > radius * radius) continue;
            if (!p.m_284548_().m_46805_(pos)) continue;
            BlockState block = p.m_9236_().m_8055_(pos);
            // Air and cells refused at the given maximum level are skipped.
            if (block.m_60795_() || launch != null && (block.m_155947_()
                    || !block.m_60819_().m_76178_()
                    || block.m_60812_(p.m_9236_(), pos).m_83281_())
                    || !allowed(p, pos, block, maximum)) continue;
            if (launch == null) {
                int before = changed;
                // Destroying a fluid or waterlogged cell leaves its fluid behind, so the cell is
                // then set to air explicitly. Only that second write decides whether it counts.
                boolean fluid = !block.m_60819_().m_76178_();
                if (fluid) {
                    p.m_284548_().m_46953_(pos, false, p);
                    if (p.m_284548_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3)) changed++;
                } else if (p.m_284548_().m_46953_(pos, false, p)) {
                    changed++;
                }
                // The callback receives a stable copy of the position and the state from before
                // removal, and only for counted removals.
                if (changed > before && destroyed != null) {
                    destroyed.accept(pos.m_7949_(), block);
                }
                continue;
            }
            FallingBlockEntity flying = FallingBlockEntity.m_201971_(p.m_9236_(), pos, block);
            flying.m_20256_(launch);
            flying.f_19812_ = true;
            flying.f_19864_ = true;
            changed++;
        }
        // The count returned is the number of counted removals.
        return changed;
    }
}
