// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.common.util;

import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Places an entity in the level it travels to. */
public interface ITeleporter {
    /** reposition(true) puts the entity where vanilla would (portal search); the default does that. */
    default Entity placeEntity(Entity entity, ServerLevel currentWorld, ServerLevel destWorld, float yaw,
            Function<Boolean, Entity> repositionEntity) {
        return repositionEntity.apply(true);
    }

    default boolean isVanilla() {
        return getClass() == VanillaTeleporter.class;
    }

    final class VanillaTeleporter implements ITeleporter {
    }
}
