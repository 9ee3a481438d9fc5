// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.decoration;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LeashFenceKnotEntity extends HangingEntity {
    public LeashFenceKnotEntity(EntityType<? extends LeashFenceKnotEntity> type, Level level) {
        super(type, level);
    }

    public LeashFenceKnotEntity(Level level, BlockPos pos) {
        // The stand-in EntityType carries no LEASH_KNOT constant yet.
        this(null, level);
        this.pos = pos;
        m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
    }

    /** The knot on the fence post at pos, made and added to the level when there is none. */
    public static LeashFenceKnotEntity m_31844_(Level level, BlockPos pos) {
        List<LeashFenceKnotEntity> knots = level.m_45976_(LeashFenceKnotEntity.class, new AABB(pos).m_82400_(1.0D));
        for (LeashFenceKnotEntity knot : knots) {
            if (pos.equals(knot.pos)) return knot;
        }
        LeashFenceKnotEntity knot = new LeashFenceKnotEntity(level, pos);
        level.m_7967_(knot);
        return knot;
    }
}
