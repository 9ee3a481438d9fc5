// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.core.utils.UnmodifiableConfigWrapper;

import net.minecraftforge.fml.config.IConfigSpec;

/** A config layout (sections, values, defaults, ranges, comments) over a night-config document. */
public class ForgeConfigSpec extends UnmodifiableConfigWrapper<UnmodifiableConfig> implements IConfigSpec<ForgeConfigSpec> {
    private final List<ConfigValue<?>> values;
    private final List<Comment> comments;
    private volatile CommentedConfig data;
    private volatile boolean correcting;

    private ForgeConfigSpec(Config layout, List<ConfigValue<?>> values, List<Comment> comments) {
        super(layout);
        this.values = values;
        this.comments = comments;
    }

    public boolean isLoaded() {
        return data != null;
    }

    /**
     * This stub only stores the document and drops the cached values. Forge also checks the
     * document, and when it is not correct, corrects it and saves it to its file.
     */
    @Override
    public void acceptConfig(CommentedConfig config) {
        data = config;
        afterReload();
    }

    @Override
    public boolean isCorrecting() {
        return correcting;
    }

    @Override
    public boolean isCorrect(CommentedConfig config) {
        for (ConfigValue<?> v : values) {
            if (!v.valid(config.get(v.path))) return false;
        }
        return unknownKeys(this.config, config, false) == 0;
    }

    @Override
    public int correct(CommentedConfig config) {
        correcting = true;
        try {
            int fixed = unknownKeys(this.config, config, true);
            for (ConfigValue<?> v : values) {
                Object raw = config.get(v.path);
                if (!v.valid(raw)) {
                    config.set(v.path, v.corrected(raw));
                    fixed++;
                }
            }
            for (Comment c : comments) {
                if (config.get(c.path) != null) config.setComment(c.path, c.text);
            }
            return fixed;
        } finally {
            correcting = false;
        }
    }

    /** Counts (and removes, when asked) the keys of data that the layout does not define. */
    private static int unknownKeys(UnmodifiableConfig layout, Config data, boolean remove) {
        int count = 0;
        for (var it = data.valueMap().entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            Object spec = layout.valueMap().get(e.getKey());
            if (spec == null || (spec instanceof UnmodifiableConfig) != (e.getValue() instanceof Config)) {
                count++;
                if (remove) it.remove();
            } else if (spec instanceof UnmodifiableConfig section) {
                count += unknownKeys(section, (Config) e.getValue(), remove);
            }
        }
        return count;
    }

    @Override
    public void afterReload() {
        for (ConfigValue<?> v : values) v.cached = null;
    }

    public void save() {
        if (data instanceof FileConfig file) file.save();
    }

    private record Comment(List<String> path, String text) {
    }

    public static class Builder {
        private final Config layout = Config.inMemory();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<Comment> comments = new ArrayList<>();
        private final List<String> current = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String section) {
            current.addAll(Arrays.asList(section.split("\\.")));
            takeComment(new ArrayList<>(current));
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) throw new IllegalStateException("pop() without push()");
            current.remove(current.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(path(path), defaultValue));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(layout, List.copyOf(values), List.copyOf(comments));
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(current);
            path.addAll(Arrays.asList(name.split("\\.")));
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (layout.contains(value.path)) throw new IllegalArgumentException("Duplicate config value " + value.path);
            layout.set(value.path, value.defaultValue);
            values.add(value);
            takeComment(value.path);
            return value;
        }

        private void takeComment(List<String> path) {
            if (comment != null) comments.add(new Comment(path, comment));
            comment = null;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        ForgeConfigSpec spec;
        volatile T cached;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        public T get() {
            CommentedConfig data = spec == null ? null : spec.data;
            if (data == null) throw new IllegalStateException("Config value " + path + " read before its config loaded");
            T value = cached;
            if (value == null) {
                Object raw = data.get(path);
                value = valid(raw) ? convert(raw) : defaultValue;
                cached = value;
            }
            return value;
        }

        public void set(T value) {
            CommentedConfig data = spec == null ? null : spec.data;
            if (data == null) throw new IllegalStateException("Config value " + path + " set before its config loaded");
            data.set(path, store(value));
            cached = value;
        }

        public void save() {
            spec.save();
        }

        boolean valid(Object raw) {
            return raw != null && defaultValue.getClass().isInstance(raw);
        }

        Object corrected(Object raw) {
            return store(defaultValue);
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        Object store(T value) {
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean valid(Object raw) {
            return raw instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() >= min && n.longValue() <= max;
        }

        @Override
        Object corrected(Object raw) {
            return raw instanceof Number n ? (int) Math.max(min, Math.min(max, n.longValue())) : defaultValue;
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean valid(Object raw) {
            return raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max;
        }

        @Override
        Object corrected(Object raw) {
            return raw instanceof Number n ? Math.max(min, Math.min(max, n.doubleValue())) : defaultValue;
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue) {
            super(path, defaultValue);
        }

        @Override
        boolean valid(Object raw) {
            return convert(raw) != null;
        }

        @Override
        T convert(Object raw) {
            Class<T> type = defaultValue.getDeclaringClass();
            if (type.isInstance(raw)) return type.cast(raw);
            if (raw instanceof String s) {
                for (T constant : type.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(s)) return constant;
                }
            }
            return null;
        }

        @Override
        Object store(T value) {
            return value.name();
        }
    }
}
