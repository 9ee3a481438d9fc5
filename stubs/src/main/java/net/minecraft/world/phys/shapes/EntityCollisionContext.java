// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    private final Entity entity;
    private final boolean descending;
    private final double entityBottom;

    public EntityCollisionContext(Entity entity, boolean descending, double entityBottom) {
        this.entity = entity;
        this.descending = descending;
        this.entityBottom = entityBottom;
    }

    static EntityCollisionContext of(Entity entity) {
        return new EntityCollisionContext(entity, entity != null && entity.m_6144_(), entity == null ? Double.MAX_VALUE : entity.m_20186_());
    }

    public Entity m_193113_() {
        return entity;
    }

    @Override
    public boolean m_6226_() {
        return descending;
    }

    @Override
    public boolean m_6513_(VoxelShape shape, BlockPos pos, boolean orEqual) {
        double top = pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
        return orEqual ? entityBottom >= top - 1.0E-5 : entityBottom > top - 1.0E-5;
    }
}
