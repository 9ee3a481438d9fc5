// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** The SavedData of one level, kept in memory and written as <name>.dat under its data folder. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** computeIfAbsent: the cached data, else the data read from its file, else a new one. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag saved = NbtIo.read(file(name));
            data = saved != null ? loader.apply(saved.m_128469_("data")) : factory.get();
            cache.put(name, data);
        }
        return (T) data;
    }

    /** save: writes every dirty data to its file. */
    public void m_78151_() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            NbtIo.write(root, file(name));
            data.setDirty(false);
        });
    }

    private Path file(String name) {
        return dataFolder.resolve(name + ".dat");
    }
}
