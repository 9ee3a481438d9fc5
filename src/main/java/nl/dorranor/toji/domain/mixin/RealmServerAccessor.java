/*
 * Accessor mixin that exposes MinecraftServer's storageSource and executor fields. Casting a
 * server to this interface lets other code call the generated getters.
 */
package nl.dorranor.toji.domain.mixin;

import java.util.concurrent.Executor;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the server's storage access and executor for realm worlds.
 */
@Mixin(MinecraftServer.class)
public interface RealmServerAccessor {

    /**
     * Generated getter for the storageSource field.
     */
    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess toji$realmStorage();

    /**
     * Generated getter for the executor field.
     */
    @Accessor("executor")
    Executor toji$realmExecutor();
}
