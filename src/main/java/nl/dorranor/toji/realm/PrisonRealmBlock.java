/*
 * A placeable piece of a player's prison realm, tied through its block entity to an owner and a
 * generation number that PrisonRealm checks. Using it on the server sends the player into the
 * owner's realm when PrisonRealm reports the generation as current, and crumbles the piece
 * otherwise. A block tick that the block entity schedules on load crumbles stale pieces the same
 * way. Removal is reported to PrisonRealm, mining is blocked while the realm is occupied, and the
 * drop carries the owner and generation.
 */
package nl.dorranor.toji.realm;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

public final class PrisonRealmBlock extends BaseEntityBlock {
    public PrisonRealmBlock() {
        // Hardness 3.5 with 3,600,000 blast resistance keeps it mineable while explosions leave it
        // standing; PushReaction.BLOCK stops pistons from moving it.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(3.5F, 3_600_000.0F)
                .m_60953_(state -> 6) // light level 6
                .m_60918_(SoundType.f_154678_)
                .m_278166_(PushReaction.BLOCK));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PrisonRealmBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                      InteractionHand hand, BlockHitResult hit) {
        // The client reports success without acting; the server makes the decision.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // Only main-hand uses act, so the off-hand pass of the same click does nothing but still
        // returns CONSUME.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer serverPlayer) {
            if (level.m_7702_(pos) instanceof PrisonRealmBlockEntity be
                    && PrisonRealm.current(serverPlayer.f_8924_, be.owner(), be.generation())) {
                // The piece's own dimension and position are passed along with the owner.
                PrisonRealm.enter(serverPlayer, be.owner(), GlobalPos.m_122643_(level.m_46472_(), pos));
            } else {
                crumble((ServerLevel) level, pos); // not a current piece
            }
        }
        return InteractionResult.CONSUME;
    }

    // While the owner's realm is occupied, the block cannot be mined.
    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Returning 0 progress stops the player from breaking the block. The check only runs when
        // the player is in a ServerLevel, so on the client the normal speed applies.
        if (level.m_7702_(pos) instanceof PrisonRealmBlockEntity be
                && player.m_9236_() instanceof ServerLevel serverLevel
                && PrisonRealm.occupied(serverLevel.m_7654_(), be.owner())) {
            return 0F;
        }
        return super.m_5880_(state, player, level, pos);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        // Drops the piece with its owner and generation; nothing if it has no owner.
        BlockEntity be = params.m_287159_(LootContextParams.f_81462_);
        if (be instanceof PrisonRealmBlockEntity realm && realm.owner() != null) {
            return List.of(PrisonRealmItem.stack(realm.owner(), realm.ownerName(), realm.generation()));
        }
        return List.of();
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Runs only on the server, and only when a different block replaces this one rather than a
        // state change of the same block. crumble() removes the block as well, so
        // PrisonRealm.removed also hears about crumbled pieces.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())
                && level.m_7702_(pos) instanceof PrisonRealmBlockEntity be) {
            PrisonRealm.removed(((ServerLevel) level).m_7654_(), be.owner(),
                    GlobalPos.m_122643_(level.m_46472_(), pos));
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Crumbles once this piece is no longer the owner's current one.
        if (level.m_7702_(pos) instanceof PrisonRealmBlockEntity be
                && !PrisonRealm.current(level.m_7654_(), be.owner(), be.generation())) {
            crumble(level, pos);
        }
    }

    /**
     * Spawns 24 particles at the block centre, plays a low-pitched (0.6) sound without excluding
     * any player, then removes the block.
     */
    static void crumble(ServerLevel level, BlockPos pos) {
        level.m_8767_(ParticleTypes.f_123765_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                pos.m_123343_() + 0.5, 24, 0.3, 0.3, 0.3, 0.05);
        level.m_5594_(null, pos, SoundEvents.f_144103_, SoundSource.BLOCKS, 1.0F, 0.6F);
        level.m_7471_(pos, false);
    }
}
