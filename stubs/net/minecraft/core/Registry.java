// Stand-in for Minecraft 1.21.1: id <-> value registries (Registry), with NeoForge's aliases.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();
    ResourceLocation getKey(T value);
    T get(ResourceLocation id);
    T get(ResourceKey<T> key);
    boolean containsKey(ResourceLocation id);
    Set<ResourceLocation> keySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    Stream<T> stream();
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    HolderLookup.RegistryLookup<T> asLookup();
    Holder.Reference<T> register(ResourceKey<T> key, T value);
    void addAlias(ResourceLocation from, ResourceLocation to);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(ResourceKey.create(registry.key(), id), value);
        return value;
    }
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.register(ResourceKey.create(registry.key(), id), value);
    }
}
