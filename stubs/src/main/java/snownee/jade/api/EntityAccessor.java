// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/** The entity looked at, with the data its server providers wrote. */
public interface EntityAccessor {
    Entity getEntity();

    CompoundTag getServerData();
}
