// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.dimension;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The fixed traits of a kind of dimension. */
public record DimensionType(boolean f_223549_, boolean f_63856_, int minY, int height, int f_63865_, boolean hasRaids) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, -64, 384, 384, true);
    public static final DimensionType NETHER = new DimensionType(false, true, 0, 256, 128, false);
    public static final DimensionType END = new DimensionType(false, false, 0, 256, 256, true);

    public static DimensionType of(ResourceKey<Level> dimension) {
        if (dimension == null) return OVERWORLD;
        String path = dimension.m_135782_().m_135815_();
        return path.equals("the_nether") ? NETHER : path.equals("the_end") ? END : OVERWORLD;
    }

    public boolean m_63963_() {
        return hasRaids;
    }
}
