// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** An explosion: where, how big, who set it off, and the blocks it will break. */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    /** Picks the blocks in the radius that are not air and can be broken. */
    public void explode() {
        toBlow.clear();
        int r = (int) Math.ceil(radius);
        BlockPos center = BlockPos.m_274561_(x, y, z);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    BlockPos at = center.m_7918_(dx, dy, dz);
                    var state = level.m_8055_(at);
                    if (!state.m_60795_() && state.m_60800_(level, at) >= 0) toBlow.add(at);
                }
    }

    /** Breaks the chosen blocks. */
    public void finalizeExplosion() {
        for (BlockPos at : toBlow) level.m_7731_(at, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    /** The living entity behind the blast: the source itself when it is one. */
    public LivingEntity m_253049_() {
        return source instanceof LivingEntity living ? living : null;
    }

    public Entity source() {
        return source;
    }

    public Level level() {
        return level;
    }

    public float radius() {
        return radius;
    }
}
