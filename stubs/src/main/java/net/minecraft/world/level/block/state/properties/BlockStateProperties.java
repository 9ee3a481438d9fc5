// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final BooleanProperty f_61362_ = BooleanProperty.m_61465_("waterlogged");
    public static final BooleanProperty f_61448_ = BooleanProperty.m_61465_("powered");
    public static final BooleanProperty f_61451_ = BooleanProperty.m_61465_("snowy");
    public static final IntegerProperty f_61405_ = IntegerProperty.m_61631_("age", 0, 1);
    public static final IntegerProperty f_61411_ = IntegerProperty.m_61631_("age", 0, 25);
    public static final IntegerProperty f_61425_ = IntegerProperty.m_61631_("pickles", 1, 4);
    public static final IntegerProperty f_61426_ = IntegerProperty.m_61631_("power", 0, 15);
    public static final EnumProperty<Direction.Axis> f_61365_ = EnumProperty.m_61587_("axis", Direction.Axis.class);
    public static final EnumProperty<BambooLeaves> f_61400_ = EnumProperty.m_61587_("leaves", BambooLeaves.class);
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);
}
