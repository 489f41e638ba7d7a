// Stand-in for NeoForge: the mod-bus event fired once per registry to register its entries (RegisterEvent).
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;
    private final List<String> registered = new ArrayList<>();

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    public Registry<?> getRegistry() { return registry; }

    /** Registers the value when this event is for that registry; otherwise does nothing. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation id, Supplier<T> value) {
        if (!key.equals(registryKey)) return;
        T v = value.get();
        Registry.register((Registry<T>) registry, id, v);
        registered.add(id + " (" + v.getClass().getName().replaceAll(".*\\.", "") + ")");
    }

    /** Glue: one line per registered entry. */
    public List<String> registered() { return registered; }
}
