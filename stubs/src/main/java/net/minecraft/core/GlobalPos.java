// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.core;

import java.util.Objects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class GlobalPos {
    private final ResourceKey<Level> dimension;
    private final BlockPos pos;

    private GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
        this.dimension = dimension;
        this.pos = pos;
    }

    /** of */
    public static GlobalPos m_122643_(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos.m_7949_());
    }

    /** dimension */
    public ResourceKey<Level> m_122640_() { return dimension; }

    /** pos */
    public BlockPos m_122646_() { return pos; }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlobalPos g && g.dimension.equals(dimension) && g.pos.equals(pos);
    }

    @Override
    public int hashCode() { return Objects.hash(dimension, pos); }

    @Override
    public String toString() { return dimension + " " + pos; }
}
