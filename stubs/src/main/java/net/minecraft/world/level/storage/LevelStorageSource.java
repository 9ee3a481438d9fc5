// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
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
            File file = levelDir.resolve("level.dat").toFile();
            if (!file.isFile()) return null;
            try {
                return NbtIo.m_128937_(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** saveDataTag: writes level.dat. */
        public void saveDataTag(CompoundTag tag) {
            try {
                Files.createDirectories(levelDir);
                try (OutputStream out = Files.newOutputStream(levelDir.resolve("level.dat"))) {
                    NbtIo.m_128947_(tag, out);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
