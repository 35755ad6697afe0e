// Stand-in for the loader's ModConfigSpec (not served by any registry): typed values backed by a night-config TOML file.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private volatile CommentedFileConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : values) value.spec = this;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /** Binds the spec to a loaded file (null unbinds it); wrong or missing entries are reset and the file is rewritten. */
    public void acceptConfig(CommentedFileConfig file) {
        if (file != null) {
            correct(file);
            file.save();
        }
        config = file;
    }

    /**
     * This stub only resets missing or invalid entries and adds comments, whereas NeoForge's
     * correction also removes file entries that the spec does not define.
     */
    private void correct(CommentedConfig cfg) {
        for (ConfigValue<?> value : values) {
            Object raw = cfg.get(value.path);
            Object fixed = value.correct(raw);
            if (!Objects.equals(raw, fixed)) cfg.set(value.path, fixed);
            if (value.comment != null) cfg.setComment(value.path, value.comment);
        }
        sectionComments.forEach((path, comment) -> {
            if (cfg.contains(path)) cfg.setComment(path, comment);
        });
    }

    private CommentedFileConfig loaded() {
        CommentedFileConfig cfg = config;
        if (cfg == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
        return cfg;
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            if (comment != null) sectionComments.put(List.copyOf(currentPath), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> pathOf(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(split(name));
            return List.copyOf(path);
        }

        private String takeComment(String extra) {
            String c = comment;
            comment = null;
            if (extra == null) return c;
            return c == null ? extra : c + "\n" + extra;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> cls = defaultValue.getClass();
            return add(new ConfigValue<>(pathOf(path), defaultValue, takeComment(null),
                    raw -> cls.isInstance(raw) ? raw : defaultValue, raw -> (T) raw));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(pathOf(path), defaultValue, takeComment(null)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(path), defaultValue, takeComment("Range: " + min + " ~ " + max), min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(path), defaultValue, takeComment("Range: " + min + " ~ " + max), min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            String allowed = "Allowed Values: " + String.join(", ",
                    Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants()).map(Enum::name).toList());
            return add(new EnumValue<>(pathOf(path), defaultValue, takeComment(allowed)));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                                                              Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            List<? extends T> def = List.copyOf(defaultValue);
            return add(new ConfigValue<>(pathOf(path), def, takeComment(null),
                    raw -> raw instanceof List<?> list ? list.stream().filter(elementValidator).toList() : def,
                    raw -> (List<? extends T>) raw));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
        }
    }

    /**
     * Here each get() reads the bound file again through the reader, whereas NeoForge's
     * ConfigValue caches the value and clears that cache when the config loads or reloads.
     */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Function<Object, Object> corrector;
        private final Function<Object, T> reader;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment,
                    Function<Object, Object> corrector, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.corrector = corrector;
            this.reader = reader;
        }

        /** The value to store for what the file holds (the default when missing or invalid). */
        Object correct(Object raw) {
            return raw == null ? toRaw(defaultValue) : corrector.apply(raw);
        }

        Object toRaw(T value) {
            return value;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            return reader.apply(spec.loaded().get(path));
        }

        /** Changes the in-memory value; save() writes it to the file. */
        public void set(T value) {
            spec.loaded().set(path, toRaw(value));
        }

        public void save() {
            spec.loaded().save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean ? raw : defaultValue, raw -> (Boolean) raw);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment,
                    raw -> raw instanceof Number n ? (int) Math.max(min, Math.min(max, n.longValue())) : defaultValue,
                    raw -> ((Number) raw).intValue());
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment,
                    raw -> raw instanceof Number n ? Math.max(min, Math.min(max, n.doubleValue())) : defaultValue,
                    raw -> ((Number) raw).doubleValue());
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue, String comment) {
            super(path, defaultValue, comment,
                    raw -> byName(defaultValue.getDeclaringClass(), raw, defaultValue).name(),
                    raw -> byName(defaultValue.getDeclaringClass(), raw, defaultValue));
        }

        @Override
        Object toRaw(T value) {
            return value.name();
        }

        private static <E extends Enum<E>> E byName(Class<E> cls, Object raw, E fallback) {
            if (cls.isInstance(raw)) return cls.cast(raw);
            if (raw instanceof String s) {
                for (E e : cls.getEnumConstants()) {
                    if (e.name().toLowerCase(Locale.ROOT).equals(s.toLowerCase(Locale.ROOT))) return e;
                }
            }
            return fallback;
        }
    }
}
