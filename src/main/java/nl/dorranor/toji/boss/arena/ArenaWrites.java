package nl.dorranor.toji.boss.arena;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.domain.DomainManager;

/**
 * Block writes made on behalf of a boss battle. Writes refuse blocks held by a domain, and
 * items or experience spawned while a write is in progress are cancelled.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class ArenaWrites {
    /** Nesting depth of writes on the current thread. */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    /** Notify clients, skip neighbour shape updates and suppress drops. */
    private static final int FLAGS = 50;

    /** True while the current thread is inside a write. */
    public static boolean writing() {
        return DEPTH.get() > 0;
    }

    /**
     * Performs a write on behalf of the fight.
     *
     * <p>Any block entity at the position is removed before the block is replaced.
     *
     * @return whether the block now holds the target state
     */
    public static boolean set(ServerLevel level, BlockPos pos, BlockState target) {
        // Positions outside the build height or the world border fail with no change.
        if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)) return false;
        BlockState old = level.m_8055_(pos);
        // Block states are shared instances, so identity means the state is already in place; this
        // counts as success even on a domain's block.
        if (old == target) return true;
        // Blocks held by a domain are left alone.
        if (DomainManager.blocksMutation(level, pos)) return false;
        // The earlier flag value is restored in the finally block, so a nested write does not
        // clear it for the outer one.
        boolean restoring = level.restoringBlockSnapshots;
        // Counting up before the change lets suppress() see the write while the change spawns
        // entities.
        DEPTH.set(DEPTH.get() + 1);
        level.restoringBlockSnapshots = true;
        try {
            if (old.m_155947_()) level.m_46747_(pos);
            boolean applied = level.m_7731_(pos, target, FLAGS);
            // The setter can report false when nothing changed, so reading the state back decides
            // the result.
            return applied || level.m_8055_(pos) == target;
        } finally {
            level.restoringBlockSnapshots = restoring;
            DEPTH.set(DEPTH.get() - 1);
        }
    }

    /** Replaces a block with air, optionally showing break particles. */
    public static boolean destroy(ServerLevel level, BlockPos pos, boolean particles) {
        BlockState old = level.m_8055_(pos);
        // Air is left alone and reports false, so it gets no particles.
        if (old.m_60795_()) return false;
        if (!set(level, pos, Blocks.f_50016_.m_49966_())) return false;
        // Level event 2001 is the block-break effect; it takes the id of the old state read before
        // the write.
        if (particles) level.m_46796_(2001, pos, Block.m_49956_(old));
        return true;
    }

    /** Cancels item and experience entities that join the level during a write. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void suppress(EntityJoinLevelEvent event) {
        // The depth is per thread, so only entities spawned by a write on this thread are
        // cancelled. Highest priority cancels the entity before other listeners see it.
        if (!writing()) return;
        if (event.getEntity() instanceof ItemEntity || event.getEntity() instanceof ExperienceOrb) {
            event.setCanceled(true);
        }
    }

    private ArenaWrites() {
    }
}
