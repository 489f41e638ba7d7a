// Stand-in for NeoForge: a registry entry that resolves once the loader has registered it (DeferredHolder).
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * In this stub the resolved entry is kept as the plain object in a field, which isBound fills from
 * the built-in registry or bind sets. The NeoForge class instead binds to the registry's holder
 * for the key.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.key = ResourceKey.create(registryKey, id);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(registryKey, id);
    }

    /** Bound by its register at RegisterEvent, or else looked up in the registry by id. */
    @SuppressWarnings("unchecked")
    public boolean isBound() {
        if (value == null) {
            Registry<?> registry = BuiltInRegistries.registry(registryKey);
            if (registry != null && registry.containsKey(key.location())) value = (T) registry.get(key.location());
        }
        return value != null;
    }

    @Override
    public T get() {
        if (!isBound()) throw new NullPointerException("Trying to access unbound value: " + key.location());
        return value;
    }

    public T value() { return get(); }

    public ResourceLocation getId() { return key.location(); }

    void bind(T value) { this.value = value; }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeferredHolder<?, ?> h && h.key.equals(key);
    }

    @Override
    public int hashCode() { return key.hashCode(); }

    @Override
    public String toString() { return "DeferredHolder{" + key.location() + "}"; }
}
