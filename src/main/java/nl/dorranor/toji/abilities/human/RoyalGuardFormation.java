/*
 * Keeps a companion mob in one of three fixed slots around its owning player, pathing there at
 * most every 12 ticks and teleporting when pathing cannot keep up. install strips the mob's
 * roaming goals once and adds this goal at priority 2. The owner is resolved on each call from a
 * UUID in the mob's persistent data. tick chooses between teleporting, holding still and pathing,
 * and teleport searches nearby standable spots.
 */
package nl.dorranor.toji.abilities.human;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class RoyalGuardFormation extends Goal {
    /**
     * Weakly keyed, so installed mobs can be collected once nothing else refers to them;
     * membership makes install run only once per mob.
     */
    private static final Set<Mob> INSTALLED = Collections.newSetFromMap(new WeakHashMap<>());
    private final Mob guard;
    /**
     * World time before which tick does nothing.
     */
    private long nextPath;
    /**
     * Consecutive refused path requests; at four or more, the teleport distance threshold drops.
     */
    private int failedPaths;

    private RoyalGuardFormation(Mob guard) {
        this.guard = guard;
        // Claims the MOVE flag, so other goals needing movement cannot run alongside this one.
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    static void install(Mob guard) {
        if (!INSTALLED.add(guard)) {
            return;
        }
        // Drop wandering and following goals so the formation goal alone drives movement.
        for (WrappedGoal wrapped : List.copyOf(guard.f_21345_.m_148105_())) {
            Goal goal = wrapped.m_26015_();
            // Iterates a copy because removal changes the goal set. Matching is by simple class
            // name: any name containing Stroll or Wander is dropped, plus five exact names.
            String name = goal.getClass().getSimpleName();
            if (name.contains("Stroll") || name.contains("Wander") || name.equals("MoveThroughVillageGoal")
                    || name.equals("MoveBackToVillageGoal") || name.equals("WalkBackToCheckPointGoal")
                    || name.equals("FollowHeroGoal") || name.equals("FollowShieldGuards")) {
                guard.f_21345_.m_25363_(goal);
            }
        }
        guard.f_21345_.m_25352_(2, new RoyalGuardFormation(guard));
    }

    private ServerPlayer owner() {
        CompoundTag data = guard.getPersistentData();
        // Returns null off a server level, when the tag is absent, or when no online player has
        // that UUID.
        return guard.m_9236_() instanceof ServerLevel level && data.m_128403_("TojiCompanionOwner")
                ? level.m_7654_().m_6846_().m_11259_(data.m_128342_("TojiCompanionOwner"))
                : null;
    }

    @Override
    public boolean m_8036_() {
        ServerPlayer player = owner();
        // Runs only while the owner is alive and in the same level, m_20159_ is false and m_5448_
        // returns null.
        return player != null && player.m_6084_() && player.m_9236_() == guard.m_9236_()
                && !guard.m_20159_() && guard.m_5448_() == null;
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        guard.m_21573_().m_26573_();
        // Zeroing nextPath lets the first tick path at once.
        nextPath = 0L;
        failedPaths = 0;
    }

    @Override
    public void m_8041_() {
        guard.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        ServerPlayer player = owner();
        if (player == null) {
            return;
        }
        long now = guard.m_9236_().m_46467_();
        if (now < nextPath) {
            return;
        }
        nextPath = now + 12L;
        // floorMod folds any stored slot, negative or large, into 0..2. That gives angles of 0,
        // 120 and 240 degrees, 2.8 blocks from the player at the player's height.
        int slot = Math.floorMod(guard.getPersistentData().m_128451_("RoyalGuardSlot"), 3);
        double angle = slot * Math.PI * 2.0D / 3.0D;
        Vec3 place = player.m_20182_().m_82520_(Math.cos(angle) * 2.8D, 0.0D, Math.sin(angle) * 2.8D);
        // Squared distance: 576 is 24 blocks, 64 is 8 and 25 is 5. The hold check below uses 2.25,
        // that is 1.5 blocks from the slot.
        double distance = guard.m_20280_(player);
        // Teleport when far away, or moderately far after repeated path failures.
        if ((distance > 576.0D || (failedPaths >= 4 && distance > 64.0D)) && teleport(player, place)) {
            failedPaths = 0;
            return;
        }
        // Reached when no teleport was needed or it failed. Within 1.5 blocks of the slot and 5 of
        // the player, the guard stops and waits.
        if (guard.m_20182_().m_82557_(place) <= 2.25D && distance <= 25.0D) {
            guard.m_21573_().m_26573_();
            failedPaths = 0;
            return;
        }
        // Speed factor 1.05. Each refused path request counts toward the teleport fallback, and an
        // accepted one clears the count.
        if (guard.m_21573_().m_26519_(place.f_82479_, place.f_82480_, place.f_82481_, 1.05D)) {
            failedPaths = 0;
        } else {
            failedPaths++;
        }
    }

    private boolean teleport(ServerPlayer player, Vec3 place) {
        ServerLevel level = player.m_284548_();
        for (int i = 0; i < 12; i++) {
            double angle = i * Math.PI / 6.0D;
            // i / 4 is integer division, so the offset is 0 for i 0..3, 1 for 4..7 and 2 for
            // 8..11, in 30-degree steps. The first four candidates are therefore all the slot
            // itself.
            BlockPos at = BlockPos.m_274446_(place.m_82520_(Math.cos(angle) * (i / 4), 0.0D, Math.sin(angle) * (i / 4)));
            // Each column is tried at its own height first, then alternating up and down by one
            // and by two.
            for (int dy : new int[]{0, 1, -1, 2, -2}) {
                BlockPos pos = at.m_7918_(0, dy, 0);
                if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)) {
                    continue;
                }
                // The block below must have a non-empty collision shape to stand on.
                VoxelShape shape = level.m_8055_(pos.m_7495_()).m_60812_(level, pos.m_7495_());
                if (shape.m_83281_()) {
                    continue;
                }
                // Stands on the top of that shape: a shape with top 0.5 under a pos with y 64
                // gives y 63.5.
                Vec3 to = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() - 1
                        + shape.m_83215_().f_82292_, pos.m_123343_() + 0.5D);
                // Shifts the guard's current box to the candidate, so space is checked at the new
                // spot.
                AABB box = guard.m_20191_().m_82383_(to.m_82546_(guard.m_20182_()));
                if (level.m_6857_().m_61935_(box) && level.m_45756_(guard, box) && !level.m_46855_(box)) {
                    guard.m_21573_().m_26573_();
                    // Navigation is stopped first, then the guard is moved and keeps its current
                    // rotation; f_19789_ is zeroed afterwards.
                    guard.m_7678_(to.f_82479_, to.f_82480_, to.f_82481_, guard.m_146908_(), guard.m_146909_());
                    guard.f_19789_ = 0.0F;
                    return true;
                }
            }
        }
        // False once all 60 candidates fail; tick then falls back to pathing.
        return false;
    }
}
