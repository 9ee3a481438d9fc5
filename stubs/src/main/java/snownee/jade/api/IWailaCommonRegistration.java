// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;

/** What a plugin adds on both sides: the providers that collect a looked-at entity's data on the server. */
public interface IWailaCommonRegistration {
    void registerEntityDataProvider(IServerDataProvider<EntityAccessor> dataProvider, Class<? extends Entity> entityClass);
}
