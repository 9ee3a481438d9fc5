/*
 * Builds the wall block that encloses a realm: it cannot be broken, pushed, replaced by fluid or
 * destroyed by entities, and lets light through. A boolean SKY property chooses between a rendered
 * model and an invisible block. Faces touching another barrier or a domain block are culled, so
 * joined walls draw as one surface.
 */
package nl.dorranor.toji.realm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.PushReaction;

import nl.dorranor.toji.TojiContent;

/** Unbreakable, light-passing wall block enclosing a realm. */
public final class RealmBarrierBlock extends Block {

    /** When true the block renders invisible. */
    public static final BooleanProperty SKY = BooleanProperty.m_61465_("sky");

    /**
     * Properties are copied from Blocks.f_50752_ and then adjusted; the three lambdas return false
     * for every state and position.
     */
    public RealmBarrierBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50752_)
                .m_60913_(-1.0F, 3_600_000.0F)
                .m_222994_()
                .m_60955_()
                .m_280574_()
                .m_278166_(PushReaction.BLOCK)
                .m_60922_((state, level, pos, type) -> false)
                .m_60960_((state, level, pos) -> false)
                .m_60971_((state, level, pos) -> false));
        // New blocks start with SKY false, so they render as a model until a caller sets the
        // property.
        m_49959_(f_49792_.m_61090_().m_61124_(SKY, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(SKY);
    }

    @Override public RenderShape m_7514_(BlockState state) {
        // SKY true hides the block entirely; false draws its model.
        return state.m_61143_(SKY) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /**
     * These three overrides return fixed values for every state and position: true, 0 and 1.0F.
     */
    @Override public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return true; }
    @Override public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) { return 0; }
    @Override public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) { return 1.0F; }

    @Override public boolean m_6104_(BlockState self, BlockState adjacent, Direction face) {
        // Faces against neighbouring barrier or domain blocks are not rendered.
        return adjacent.m_60713_(this) || adjacent.m_60713_(TojiContent.DOMAIN_BLOCK.get())
                || super.m_6104_(self, adjacent, face);
    }

    /**
     * No fluid may be placed into this block.
     */
    @Override public boolean m_5946_(BlockState state, Fluid fluid) { return false; }
    /**
     * Returns false for every entity, so none can break it.
     */
    @Override public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) { return false; }
}
