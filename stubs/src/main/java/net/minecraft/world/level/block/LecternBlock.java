// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LecternBlock extends Block implements EntityBlock {
    public static final BooleanProperty f_54467_ = BooleanProperty.m_61465_("has_book");

    public LecternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Records whether a book lies on the lectern. */
    public static boolean m_269306_(Entity entity, Level level, BlockPos pos, BlockState state, boolean hasBook) {
        if (state.m_61143_(f_54467_) == hasBook) return false;
        level.m_7731_(pos, state.m_61124_(f_54467_, hasBook), 3);
        return true;
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return net.minecraft.world.level.block.entity.BlockEntityType.LECTERN.m_155264_(pos, state);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54467_);
    }
}
