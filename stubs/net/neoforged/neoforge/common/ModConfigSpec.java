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

        /**
         * Comments are dropped here; NeoForge writes them into the config file.
         */
        public Builder comment(String... lines) { return this; }

        public Builder translation(String key) { return this; }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) { return add(new BooleanValue(defaultValue)); }

        /**
         * Name, min and max are ignored here; NeoForge corrects loaded values outside min to max.
         */
        public IntValue defineInRange(String name, int defaultValue, int min, int max) { return add(new IntValue(defaultValue)); }

        public ModConfigSpec build() { return new ModConfigSpec(List.copyOf(values)); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private T value;

        ConfigValue(T defaultValue) { this.value = defaultValue; }

        @Override
        public T get() { return value; }

        public void set(T value) { this.value = value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) { super(defaultValue); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue) { super(defaultValue); }
    }
}
