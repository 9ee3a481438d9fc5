// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    /** The folder of one world. */
    public static class LevelStorageAccess {
        private final Path levelDir;

        public LevelStorageAccess(Path levelDir) {
            this.levelDir = levelDir;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDir.resolve(resource.id()).normalize();
        }
    }
}
