package nl.dorranor.toji.effects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.ForgeEventFactory;

import nl.dorranor.toji.kit.KitUseGuard;

/** Shared precondition of the terrain techniques: whether a technique may clear the block at a
 *  position for the given player. */
public final class TechniqueTerrain {

    /** Blocks that only Maximum Purple may clear. Data-extendable via
     *  {@code data/tojisurvival/tags/blocks/maximum_only_blocks.json}. */
    public static final TagKey<Block> MAXIMUM_ONLY = TagKey.m_203882_(
            Registries.f_256747_, new ResourceLocation("tojisurvival", "maximum_only_blocks"));

    public static boolean allowed(ServerPlayer p, BlockPos pos, BlockState state) {
        // Used by every technique except Maximum Purple.
        return allowed(p, pos, state, false);
    }

    /** {@code maximumPurple}: skips the MAXIMUM_ONLY tag and the obsidian-hardness cap. */
    public static boolean allowed(ServerPlayer p, BlockPos pos, BlockState state, boolean maximumPurple) {
        // Positions that are not loaded, or that lie outside the world border, are never cleared.
        if (!p.m_284548_().m_46805_(pos) || !p.m_9236_().m_6857_().m_61937_(pos)) return false;
        // Society and claimed land stay as they are.
        if (nl.dorranor.toji.rpg.RpgHooks.techniqueBlocked(p, pos)) return false;
        // Hardness is read at this position because it can depend on the level and the position.
        float hardness = state.m_60800_(p.m_9236_(), pos);
        // Unbreakable blocks (negative hardness) always stay. Otherwise, unless it is Maximum Purple or
        // a liquid, tagged blocks and blocks at least as hard as obsidian stay too.
        if (hardness < 0.0f
                || !maximumPurple && !(state.m_60734_() instanceof LiquidBlock)
                && (state.m_204336_(MAXIMUM_ONLY)
                || hardness >= Blocks.f_50080_.m_49966_()
                .m_60800_(p.m_9236_(), pos))) {
            // The && binds tighter than ||, so negative hardness rejects even for Maximum Purple.
            // Obsidian's hardness is measured at the same position so that both values are
            // compared under the same conditions.
            return false;
        }
        // The break must also pass the entity-destroy checks and a block break event run through KitUseGuard.
        return state.canEntityDestroy(p.m_9236_(), pos, p)
                && ForgeEventFactory.onEntityDestroyBlock(p, pos, state)
                && KitUseGuard.techniqueBreak(p, () -> ForgeHooks.onBlockBreakEvent(
                p.m_9236_(), p.f_8941_.m_9290_(), p, pos)) >= 0;
    }
}
