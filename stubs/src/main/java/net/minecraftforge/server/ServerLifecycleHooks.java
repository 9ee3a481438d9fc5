// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.config.ModConfig;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    /** The running server, or null when none runs. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Called by the host before its server starts: the server configs load from the world. */
    public static void handleServerAboutToStart(MinecraftServer server, Path worldDir) {
        currentServer = server;
        ModConfig.loadAll(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
    }

    /** Called by the host once its server stopped. */
    public static void handleServerStopped(MinecraftServer server) {
        for (ModConfig config : ModConfig.all()) {
            if (config.getType() == ModConfig.Type.SERVER) config.unload();
        }
        currentServer = null;
    }
}
