// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private static final List<ModConfig> ALL = new CopyOnWriteArrayList<>();
    private final Type type;
    private final IConfigSpec<?> spec;
    private final String modId;
    private final String fileName;
    private CommentedFileConfig data;

    public ModConfig(Type type, IConfigSpec<?> spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public static void add(ModConfig config) {
        ALL.add(config);
    }

    public static List<ModConfig> all() {
        return ALL;
    }

    /** Loads every config of this type from its TOML file in dir, corrected and written back. */
    public static void loadAll(Type type, Path dir) {
        for (ModConfig c : ALL) {
            if (c.type == type) c.load(dir);
        }
    }

    public void load(Path dir) {
        CommentedFileConfig file = CommentedFileConfig.builder(dir.resolve(fileName), TomlFormat.instance())
                .sync().preserveInsertionOrder().build();
        dir.toFile().mkdirs();
        file.load();
        if (!spec.isCorrect(file)) {
            spec.correct(file);
            file.save();
        }
        data = file;
        spec.acceptConfig(file);
        spec.afterReload();
    }

    public void unload() {
        spec.acceptConfig(null);
        if (data != null) data.close();
        data = null;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec<?> getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    public String getFileName() {
        return fileName;
    }
}
