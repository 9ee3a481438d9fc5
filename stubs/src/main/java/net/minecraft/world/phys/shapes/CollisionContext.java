// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext m_82749_() {
        return new EntityCollisionContext(null, false, Double.MAX_VALUE);
    }

    static CollisionContext m_82750_(Entity entity) {
        return EntityCollisionContext.of(entity);
    }

    /** Whether the entity is moving down through shapes that let descending entities pass. */
    boolean m_6226_();

    /** Whether the entity stands at or above the top of the shape placed at pos. */
    default boolean m_6513_(VoxelShape shape, BlockPos pos, boolean orEqual) {
        return false;
    }
}
