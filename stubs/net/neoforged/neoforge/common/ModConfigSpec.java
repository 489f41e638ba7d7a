// Stand-in for NeoForge: a mod's config spec whose values hold their defaults and can be set (ModConfigSpec).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = values; }

    public boolean isLoaded() { return loaded; }

    /** Glue: the loader marks the spec loaded when its config is loaded, and unloaded again. */
    public void setLoaded(boolean loaded) { this.loaded = loaded; }

    /** Glue: every value defined in this spec, in order. */
    public List<ConfigValue<?>> values() { return values; }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private String[] comment = new String[0];
        private String translation;

        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        public Builder translation(String key) {
            translation = key;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            translation = null;
            return value;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            return p;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(path(name), defaultValue, comment, translation));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, comment, translation));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max, comment, translation));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max, comment, translation));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(path(name), defaultValue, comment, translation));
        }

        public ModConfigSpec build() { return new ModConfigSpec(List.copyOf(values)); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String[] comment;
        private final String translation;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String[] comment, String translation) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
            this.comment = comment;
            this.translation = translation;
        }

        public List<String> getPath() { return path; }

        @Override
        public T get() { return value; }

        public T getDefault() { return defaultValue; }

        public void set(T value) { this.value = value; }

        public void save() {}

        /** Glue: the comment lines and translation key the value was defined with. */
        public String[] comment() { return comment; }

        public String translation() { return translation; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String[] comment, String translation) {
            super(path, defaultValue, comment, translation);
        }

        public boolean getAsBoolean() { return get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        public final int min, max;

        IntValue(List<String> path, int defaultValue, int min, int max, String[] comment, String translation) {
            super(path, defaultValue, comment, translation);
            this.min = min;
            this.max = max;
        }

        public int getAsInt() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        public final double min, max;

        DoubleValue(List<String> path, double defaultValue, double min, double max, String[] comment, String translation) {
            super(path, defaultValue, comment, translation);
            this.min = min;
            this.max = max;
        }

        public double getAsDouble() { return get(); }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(List<String> path, E defaultValue, String[] comment, String translation) {
            super(path, defaultValue, comment, translation);
        }
    }
}
