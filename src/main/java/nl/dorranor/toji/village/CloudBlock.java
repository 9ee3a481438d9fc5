package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A soft cloud block: solid to walk on, but descending entities sink slowly through it
 * without taking fall damage.
 */
public final class CloudBlock extends Block {

    /** Terminal descent speed (blocks/tick) while falling inside a cloud. */
    public static final double SINK = -0.08;

    public CloudBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283811_)
                .m_60978_(0.3f).m_60918_(SoundType.f_56745_)
                .m_60955_()
                .m_60922_((s, g, p, ctx) -> false)     // no mob spawns
                .m_60924_((s, g, p) -> false)          // not a redstone conductor
                .m_60960_((s, g, p) -> false)          // never suffocates
                .m_60971_((s, g, p) -> false));
    }

    /** Descending entities pass through; everyone else stands on a full block. */
    @Override
    public VoxelShape m_5939_(BlockState s, BlockGetter g, BlockPos p, CollisionContext ctx) {
        // The collision shape is chosen per entity from its context, so one cloud can be walked on
        // by some entities and sunk through by others.
        return ctx.m_6226_() ? Shapes.m_83040_() : Shapes.m_83144_();
    }

    /** Landing on a cloud deals no fall damage. */
    @Override
    public void m_142072_(Level level, BlockState state, BlockPos pos, Entity entity, float distance) {
        entity.m_183634_();
    }

    /** Entities inside a cloud fall no faster than SINK, with horizontal motion damped. */
    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        Vec3 v = entity.m_20184_();
        // The speed is clamped only when it is faster than SINK: -0.5 becomes -0.08 and sideways
        // speed drops to 80%. Slower or upward motion is left untouched.
        if (v.f_82480_ < SINK) {
            entity.m_20334_(v.f_82479_ * 0.8, SINK, v.f_82481_ * 0.8);
        }
        entity.m_183634_(); // no fall damage from the soft descent
    }

    /** Merge into a flat sheet by hiding inner faces. */
    @Override
    public boolean m_6104_(BlockState state, BlockState neighbor, Direction face) {
        // Only the face shared with another cloud is hidden. Faces next to any other block use the
        // default culling.
        return neighbor.m_60713_(this) || super.m_6104_(state, neighbor, face);
    }

    @Override public float m_7749_(BlockState s, BlockGetter g, BlockPos p) { return 1.0f; }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return true; }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Runs about one tick in twelve, only when the block below passes m_60795_. It spawns a
        // slowly falling particle just under the block, at a random spot in its footprint.
        if (random.m_188503_(12) == 0 && level.m_8055_(pos.m_7495_()).m_60795_()) {
            level.m_7106_(ParticleTypes.f_123790_,
                    pos.m_123341_() + random.m_188500_(), pos.m_123342_() - 0.05,
                    pos.m_123343_() + random.m_188500_(), 0, -0.02, 0);
        }
    }
}
