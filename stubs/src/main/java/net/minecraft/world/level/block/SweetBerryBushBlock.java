// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SweetBerryBushBlock extends BushBlock {
    public static final IntegerProperty f_57244_ = IntegerProperty.m_61631_("age", 0, 3);

    public SweetBerryBushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** randomTick: a bush not fully grown grows one age in five ticks. */
    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = state.m_61143_(f_57244_);
        if (age < 3 && random.m_188503_(5) == 0) level.m_7731_(pos, state.m_61124_(f_57244_, age + 1), 2);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_57244_);
    }
}
