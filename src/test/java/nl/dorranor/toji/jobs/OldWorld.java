package nl.dorranor.toji.jobs;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Makes a world saved by the start command look as an older version of the mod saved it. */
final class OldWorld {
    private OldWorld() {
    }

    /** Changes a saved file's tag in place. */
    static void edit(Path file, Consumer<CompoundTag> change) {
        CompoundTag tag = NbtIo.read(file);
        change.accept(tag);
        NbtIo.write(tag, file);
    }

    /** Every string value of the file that is one of the new ids becomes the old id. */
    static void rename(Path file, Map<String, String> newToOld) {
        edit(file, tag -> rename(tag, newToOld));
    }

    private static Tag rename(Tag tag, Map<String, String> newToOld) {
        if (tag instanceof CompoundTag compound) {
            for (String key : List.copyOf(compound.m_128431_())) compound.m_128365_(key, rename(compound.m_128423_(key), newToOld));
        } else if (tag instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) list.set(i, rename(list.get(i), newToOld));
        } else if (tag instanceof StringTag string && newToOld.containsKey(string.m_7916_())) {
            return StringTag.m_129297_(newToOld.get(string.m_7916_()));
        }
        return tag;
    }

    /** The ids the world's registry snapshot (level.dat, fml.Registries) held then. */
    static void snapshotHeld(Path world, String registry, String... ids) {
        edit(world.resolve("level.dat"), tag -> {
            ListTag held = tag.m_128469_("fml").m_128469_("Registries").m_128469_(registry).m_128437_("ids", Tag.TAG_COMPOUND);
            for (String id : ids) {
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("K", id);
                entry.m_128405_("V", held.size());
                held.add(entry);
            }
        });
    }
}
