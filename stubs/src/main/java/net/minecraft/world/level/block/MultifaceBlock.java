// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A block lying on some of the six faces of its space, one flag per face. */
public class MultifaceBlock extends Block {
    private static final Map<Direction, BooleanProperty> FACES = new EnumMap<>(Direction.class);

    public MultifaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static BooleanProperty m_153933_(Direction face) {
        return FACES.computeIfAbsent(face, f -> BooleanProperty.m_61465_(f.toString().toLowerCase(java.util.Locale.ROOT)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        for (Direction d : Direction.values()) builder.m_61104_(m_153933_(d));
    }
}
