/*
 * Plays MeidenCottages.MELODY as a sequence of scheduled ticks on a small block that faces a
 * horizontal direction. Playback starts on a right-click or when redstone power turns on. The BEAT
 * state property is the only playback state: 0 means idle, and 1..BEATS is the next beat to sound.
 * start() sets BEAT to 1 and schedules a tick; each tick plays that beat, then either advances and
 * reschedules or resets BEAT to 0. POWERED remembers the last redstone level so that only changes
 * act, and the comparator output reads BEAT to report the current note.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MusicBoxBlock extends HorizontalDirectionalBlock {
    public static final int BEATS = MeidenCottages.MELODY.length;
    /**
     * The range includes 0 as the idle value, so there is one more value than there are beats; a
     * 16-note melody gives values 0 to 16.
     */
    public static final IntegerProperty BEAT = IntegerProperty.m_61631_("beat", 0, BEATS);
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;
    /**
     * Box in pixel units: a 10 by 10 footprint centred in the block, 10 pixels tall.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 10, 13);

    public MusicBoxBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60978_(1.0f)
                .m_60918_(SoundType.f_56736_).m_60955_());
        m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(BEAT, 0)
                .m_61124_(POWERED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, BEAT, POWERED);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Uses the opposite of the placer's horizontal facing, so the front turns toward the
        // player who placed the block.
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /**
     * Refuses when the block is not a music box or BEAT is already above 0, so a second trigger
     * during playback does not restart the tune; returns whether playback began. Flag 3 sends the
     * change to neighbours and clients, and the one-tick delay makes the first beat sound on the
     * next tick.
     */
    public static boolean start(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof MusicBoxBlock music) || (int) state.m_61143_(BEAT) > 0) return false;
        level.m_7731_(pos, state.m_61124_(BEAT, 1), 3);
        level.m_186460_(pos, music, 1);
        return true;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player who,
                                     InteractionHand hand, BlockHitResult hit) {
        // Only the server starts playback; sidedSuccess returns success on the client and consume
        // on the server.
        if (!level.f_46443_) start(level, pos);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block from, BlockPos fromPos, boolean moving) {
        if (level.f_46443_) return;
        // Acts only when the redstone level differs from the stored POWERED value, so steady power
        // under repeated neighbour updates does nothing. Only the off-to-on edge starts playback,
        // and losing power does not stop a running tune.
        boolean on = level.m_276867_(pos);
        if (on == state.m_61143_(POWERED)) return;
        level.m_7731_(pos, state.m_61124_(POWERED, on), 3);
        if (on) start(level, pos);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel world, BlockPos pos, RandomSource random) {
        // BEAT is the one-based beat to play now, hence index beat - 1 into the melody; a negative
        // entry is a rest that plays no note.
        int beat = state.m_61143_(BEAT);
        if (beat <= 0) return;
        int note = MeidenCottages.MELODY[beat - 1];
        if (note >= 0) {
            world.m_5594_(null, pos, SoundEvents.f_12210_.m_203334_(), SoundSource.RECORDS,
                    0.8f, NoteBlock.m_276981_(note));
            // With a count of 0 the three offsets become the particle's motion, and note / 24.0 in
            // the first slot is the value vanilla note blocks pass to colour their note particle.
            world.m_8767_(ParticleTypes.f_123758_, pos.m_123341_() + 0.5,
                    pos.m_123342_() + 0.9, pos.m_123343_() + 0.5, 0, note / 24.0, 0, 0, 1);
        }
        // Bass sounds on beats 1, 4, 7 and so on, one BASS entry per three beats, raised 12
        // semitones and played at lower volume; beat 7 uses BASS[2]. BASS therefore needs one
        // entry for each started group of three beats.
        if ((beat - 1) % 3 == 0) {
            world.m_5594_(null, pos, SoundEvents.f_12211_.m_203334_(), SoundSource.RECORDS, 0.35f,
                    NoteBlock.m_276981_(MeidenCottages.BASS[(beat - 1) / 3] + 12));
        }
        // Beats are six ticks apart. After the last beat, BEAT returns to 0 without a new tick,
        // which lets start() run again.
        if (beat < BEATS) {
            world.m_7731_(pos, state.m_61124_(BEAT, beat + 1), 3);
            world.m_186460_(pos, this, 6);
        } else {
            world.m_7731_(pos, state.m_61124_(BEAT, 0), 3);
        }
    }

    @Override
    public boolean m_7278_(BlockState state) { return true; }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        int beat = state.m_61143_(BEAT);
        // Idle gives 0. While playing, the signal is 1 plus the current note mod 15, with rests
        // counted as 0, so it stays within 1 to 15: note 17 gives 3 and a rest gives 1.
        return beat == 0 ? 0 : 1 + Math.max(0, MeidenCottages.MELODY[beat - 1]) % 15;
    }
}
