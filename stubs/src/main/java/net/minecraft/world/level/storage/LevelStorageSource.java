// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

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

        /** getDataTag: the world's level.dat, or null for a new world. */
        public CompoundTag getDataTag() {
            return NbtIo.read(levelDir.resolve("level.dat"));
        }

        /** saveDataTag: writes level.dat. */
        public void saveDataTag(CompoundTag tag) {
            NbtIo.write(tag, levelDir.resolve("level.dat"));
        }
    }
}
