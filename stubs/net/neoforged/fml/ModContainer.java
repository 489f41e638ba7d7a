// Stand-in for NeoForge FML: a loaded mod, keeping its configs and extension points (ModContainer).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new LinkedHashMap<>();

    public ModContainer(String modId) { this.modId = modId; }

    public String getModId() { return modId; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    public <T> void registerExtensionPoint(Class<? extends T> point, T extension) {
        extensionPoints.put(point, () -> extension);
    }

    /** Glue: the configs registered so far, in order. */
    public List<ModConfig> configs() { return configs; }

    public <T> java.util.Optional<T> getCustomExtension(Class<? extends T> point) {
        @SuppressWarnings("unchecked") Supplier<T> s = (Supplier<T>) extensionPoints.get(point);
        return s == null ? java.util.Optional.empty() : java.util.Optional.ofNullable(s.get());
    }

    /** Glue: the extension point types registered so far. */
    public List<Class<?>> extensionPoints() { return new ArrayList<>(extensionPoints.keySet()); }
}
