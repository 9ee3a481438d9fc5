/*
 * Defines a path block whose collision shape stops one voxel short of full height and which, on
 * the server side, gives Speed to horses and unmounted players stepping on it. The step hook
 * re-applies a short effect at a fixed interval of the entity's counter. The boost therefore lasts
 * while an entity keeps walking and fades soon after it leaves.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A path block that gives horses and unmounted players walking on it a short
 * Speed effect; horses get a stronger one.
 */
public final class TrotPathBlock extends Block {
	/** Slightly sunk, one voxel below a full block. */
	private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 15, 16);

	/**
	 * Sets strength 0.65 together with the given map colour and sound type.
	 */
	public TrotPathBlock() {
		super(BlockBehaviour.Properties.m_284310_()
				.m_284180_(MapColor.f_283762_)
				.m_60978_(0.65F)
				.m_60918_(SoundType.f_56740_));
	}

	@Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPE;
	}

	@Override public boolean m_7923_(BlockState state) { return true; }

	/**
	 * Reports false for every path computation type.
	 */
	@Override public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
		return false;
	}

	@Override public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
		if (!level.f_46443_ && entity.f_19797_ % 10 == 0) {   // re-apply every half second to keep it topped up
			// Horses get ambient, particle-free Speed II for 50 ticks. Because it is refreshed
			// every 10, the boost lasts up to 50 ticks after the horse steps off.
			if (entity instanceof AbstractHorse horse) horse.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 50, 1, true, false));
			else if (entity instanceof Player player && !player.m_20159_())
				player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 30, 0, true, false, true));
		}
		// The superclass step handling still runs for every entity.
		super.m_141947_(level, pos, state, entity);
	}
}
