/*
 * Wall-mounted horseshoe block that faces the clicked wall, sits as a thin plate against that
 * wall, and on use gives a server-side 1–5 star reading that stays the same for one player through
 * one in-game day. Placement sets the facing property, the shape lookup turns facing into one of
 * four plates, and use calls stars, which needs only the player's UUID and the day number.
 */
package nl.dorranor.toji.village;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A wall-mounted lucky horseshoe. Using it shows the player today's fortune: 1–5 stars,
 * fixed per player per in-game day.
 */
public final class LuckyHorseshoeBlock extends HorizontalDirectionalBlock {
    /**
     * Each plate is 12×12 pixels and 2 thick, set against the block side opposite its facing,
     * which is the wall it was placed on.
     */
    private static final VoxelShape NORTH = Block.m_49796_(2, 2, 14, 14, 14, 16);
    private static final VoxelShape SOUTH = Block.m_49796_(2, 2, 0, 14, 14, 2);
    private static final VoxelShape WEST = Block.m_49796_(14, 2, 2, 16, 14, 14);
    private static final VoxelShape EAST = Block.m_49796_(0, 2, 2, 2, 14, 14);

    public LuckyHorseshoeBlock() {
        // No collision and no occlusion, so only the outline shape below matters; light level 4
        // whatever the state.
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283757_).m_60978_(1)
                .m_60918_(SoundType.f_56728_).m_60910_().m_60955_()
                .m_60953_(s -> 4));
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{f_54117_});
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Example: clicking the east side of a wall gives EAST, which picks the plate at x 0–2,
        // flush against that wall.
        Direction face = context.m_43719_();
        // Faces the clicked side when that is horizontal, otherwise back toward the player.
        return m_49966_().m_61124_(f_54117_,
                face.m_122434_().m_122479_() ? face : context.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.m_61143_(f_54117_)) {
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            // NORTH is also the fallback for any facing not matched above.
            default -> NORTH;
        };
    }

    /** Today's reading for a player: a hash of the player's UUID and the day, mapped to 1–5. */
    public static int stars(Player player, long day) {
        // The UUID and day are folded into one long, then shifted and multiplied twice so that
        // nearby days give unrelated values.
        long h = player.m_20148_().getMostSignificantBits() * 31L + player.m_20148_().getLeastSignificantBits()
                + day * -7046029254386353131L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        // floorMod keeps a negative hash within 0–4, so the result is always 1–5.
        return 1 + (int) Math.floorMod(h, 5L);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (level instanceof ServerLevel server) {
            // Dividing day time by 24000 counts days, so 30000 gives day 1; skipping time forward
            // also changes the day.
            int stars = stars(player, server.m_46468_() / 24000L);
            // Shown on the action bar; with 3 stars that is three filled and two hollow stars,
            // plus the translation ending in "stars3".
            player.m_5661_(Component.m_237110_("message.tojisurvival.horseshoe.reading",
                    "\u2605".repeat(stars) + "\u2606".repeat(5 - stars),
                    Component.m_237115_("message.tojisurvival.horseshoe.stars" + stars)).m_130940_(ChatFormatting.GOLD), true);
            // Pitch and particle count rise with the reading: 3 stars gives pitch 1.1 and 13
            // particles.
            server.m_5594_(null, pos, SoundEvents.f_144243_, SoundSource.BLOCKS, 1, 0.8f + stars * 0.1f);
            server.m_8767_(ParticleTypes.f_175829_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.6, pos.m_123343_() + 0.5,
                    4 + stars * 3, 0.3, 0.3, 0.3, 0.4);
        }
        // SUCCESS on the client and CONSUME on the server, so the client plays the hand swing
        // while only the server does the work.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Runs on the client about once in eight calls, putting an upward-drifting sparkle in the
        // middle of the block.
        if (random.m_188503_(8) == 0) {
            level.m_7106_(ParticleTypes.f_175829_, pos.m_123341_() + 0.2 + random.m_188500_() * 0.6,
                    pos.m_123342_() + 0.3 + random.m_188500_() * 0.5,
                    pos.m_123343_() + 0.2 + random.m_188500_() * 0.6, 0, 0.02, 0);
        }
    }
}
