/*
 * Builds the glowing panel inside a realm that opens the realm menu for the player who uses it.
 * Using it with the main hand on the server calls RealmMenu.open with the panel's position.
 */
package nl.dorranor.toji.realm;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/** Unbreakable, glowing panel that opens the realm menu when used. */
public final class PrisonRealmExitBlock extends Block {

    /**
     * The -1.0F and 3,600,000 pair, the fixed light value of 10 for every state and
     * PushReaction.BLOCK set how the panel resists breaking, blasts and pistons.
     */
    public PrisonRealmExitBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283919_)
                .m_60913_(-1.0F, 3_600_000.0F)
                .m_222994_()
                .m_60953_(state -> 10)
                .m_60918_(SoundType.f_154678_)
                .m_278166_(PushReaction.BLOCK));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // When f_46443_ is set the use reports SUCCESS at once and opens nothing.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // Only the main-hand use by a ServerPlayer opens the menu; other hands still end with
        // CONSUME, so the use stops here.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer p) RealmMenu.open(p, pos);
        return InteractionResult.CONSUME;
    }
}
