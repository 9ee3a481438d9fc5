/*
 * Handles a decorative, unbreakable altar block that, when a server player uses it with the main
 * hand, checks for a binding vow (or creative mode), asks SukunaFight whether the altar may
 * resummon and then resummons. The vow is spent only after SukunaFight.resummon returns a result.
 * Success plays a sound, bursts particles and sends a styled chat line to players within 160
 * blocks. On the client side, a random display tick scatters three kinds of ambient particles over
 * the altar.
 */
package nl.dorranor.toji.boss;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.dorranor.toji.TojiContent;

import org.joml.Vector3f;

/**
 * Sukuna's altar. Right-clicking it with a binding vow in either hand (or in
 * creative) resummons him. The altar cannot be broken or destroyed by entities.
 */
public final class SukunaAltarBlock extends Block {
    // Base, step, pillar and crown.
    private static final VoxelShape SHAPE = Shapes.m_83124_(
            m_49796_(0, 0, 0, 16, 3, 16),
            m_49796_(2, 3, 2, 14, 5, 14),
            m_49796_(4, 5, 4, 12, 11, 12),
            m_49796_(1, 11, 1, 15, 14, 15));

    /**
     * Red-tinted dust: RGB 0.85, 0.06, 0.12 at scale 0.9.
     */
    private static final DustParticleOptions EMBER =
            new DustParticleOptions(new Vector3f(0.85f, 0.06f, 0.12f), 0.9f);

    public SukunaAltarBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50752_)
                .m_60913_(-1.0F, 3600000.0F) // Unbreakable, explosion-proof.
                .m_222994_()
                .m_60955_()
                .m_60953_(state -> 9) // Light level 9.
                .m_60918_(SoundType.f_154678_)
                .m_278166_(PushReaction.BLOCK));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client reports success so the hand swings at once; the server performs every check
        // and effect below.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // Returning PASS for the off hand stops a second run for the same click; an off-hand vow
        // is still found through the main-hand call.
        if (hand != InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer sp)
                || !(level instanceof ServerLevel sl)) return InteractionResult.PASS;

        ItemStack held = sp.m_21205_();
        if (!held.m_150930_(TojiContent.BINDING_VOW.get())) {
            held = sp.m_21206_();
            if (!held.m_150930_(TojiContent.BINDING_VOW.get())) held = null;
        }
        // Creative players may proceed with no vow, leaving held null so nothing is consumed
        // later.
        if (held == null && !sp.m_7500_()) {
            sp.m_5661_(Component.m_237115_("sukuna.tojisurvival.altar_needs_vow")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        // A non-null result is a reason the altar cannot be used now, shown red on the action bar.
        Component blocked = SukunaFight.altarBlocked(sl, pos);
        if (blocked != null) {
            // A mutable copy is styled red, so the component returned by altarBlocked is left
            // unchanged.
            sp.m_5661_(blocked.m_6881_().m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        // A null result means the resummon failed, and the vow is kept.
        if (SukunaFight.resummon(sl, pos, sp) == null) {
            sp.m_5661_(Component.m_237115_("sukuna.tojisurvival.altar_failed")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        // The vow is only spent once the resummon succeeded.
        if (held != null && !sp.m_7500_()) held.m_41774_(1);

        // A null player means the sound also reaches the user; pitch 0.6 lowers it.
        sl.m_5594_(null, pos, SoundEvents.f_11880_, SoundSource.HOSTILE, 1.5f, 0.6f);
        // 40 particles are sent one block above the altar's base, spread 0.4 horizontally and 0.3
        // vertically.
        sl.m_8767_(ParticleTypes.f_123745_, pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5,
                40, 0.4, 0.3, 0.4, 0.05);
        MutableComponent line = Component.m_237110_(
                        "sukuna.tojisurvival.altar_summon", sp.m_5446_())
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC);
        for (ServerPlayer nearby : sl.m_6907_()) {
            // Squared distances are compared, so 160 blocks becomes 25600 and no square root is
            // needed.
            if (nearby.m_20238_(Vec3.m_82512_(pos))
                    < 160.0 * 160.0) nearby.m_213846_(line);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource rand) {
        if (rand.m_188503_(2) == 0) {
            // Half of the ticks place an ember within ±0.35 of the centre at y + 0.92, just above
            // the 0.875 crown top.
            level.m_7106_(EMBER,
                    pos.m_123341_() + 0.5 + (rand.m_188500_() - 0.5) * 0.7,
                    pos.m_123342_() + 0.92,
                    pos.m_123343_() + 0.5 + (rand.m_188500_() - 0.5) * 0.7,
                    0, 0.02, 0);
        }
        if (rand.m_188503_(6) == 0) {
            // One tick in six adds a rising particle in a tighter ±0.1 spread just over the block.
            level.m_7106_(ParticleTypes.f_175834_,
                    pos.m_123341_() + 0.5 + (rand.m_188500_() - 0.5) * 0.2,
                    pos.m_123342_() + 1.05,
                    pos.m_123343_() + 0.5 + (rand.m_188500_() - 0.5) * 0.2,
                    0, 0.01, 0);
        }
        if (rand.m_188503_(12) == 0) {
            // One tick in twelve places a particle anywhere over the block at y + 0.2, just above
            // the 3/16 = 0.1875 base.
            level.m_7106_(ParticleTypes.f_123784_,
                    pos.m_123341_() + rand.m_188500_(), pos.m_123342_() + 0.2,
                    pos.m_123343_() + rand.m_188500_(), 0, 0, 0);
        }
    }
}
