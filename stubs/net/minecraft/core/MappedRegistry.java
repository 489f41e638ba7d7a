// Stand-in for Minecraft 1.21.1: the map-backed registry (MappedRegistry); a default id makes unknown look-ups give that value.
package net.minecraft.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) { this.key = key; this.defaultId = defaultId; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Only a repeated id is refused and the registry never freezes; the game also refuses a value
     * already registered, which here just replaces its byValue entry.
     */
    @Override public Holder.Reference<T> register(ResourceKey<T> k, T value) {
        if (byId.containsKey(k.location())) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry");
        Holder.Reference<T> ref = new Holder.Reference<>(k, value);
        byId.put(k.location(), ref);
        byValue.put(value, ref);
        return ref;
    }
    @Override public void addAlias(ResourceLocation from, ResourceLocation to) { if (!from.equals(to)) aliases.put(from, to); }

    private Holder.Reference<T> ref(ResourceLocation id) {
        if (id == null) return null;
        Holder.Reference<T> r = byId.get(id);
        for (int i = 0; r == null && aliases.containsKey(id) && i < 16; i++) r = byId.get(id = aliases.get(id));
        return r;
    }

    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().location() : defaultId;
    }
    @Override public T get(ResourceLocation id) {
        Holder.Reference<T> r = ref(id);
        if (r == null && defaultId != null) r = byId.get(defaultId);
        return r == null ? null : r.value();
    }
    @Override public T get(ResourceKey<T> k) { return k == null ? null : get(k.location()); }
    @Override public boolean containsKey(ResourceLocation id) { return ref(id) != null; }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byId.values().stream().map(r -> Map.entry(r.key(), r.value())).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }
    @Override public Stream<T> stream() { return byId.values().stream().map(Holder.Reference::value); }
    @Override public Iterator<T> iterator() { return stream().iterator(); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(ref(k.location())); }
    @Override public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            public ResourceKey<? extends Registry<? extends T>> key() { return key; }
            public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
            public Stream<Holder.Reference<T>> listElements() { return byId.values().stream(); }
        };
    }
    @Override public String toString() { return "Registry[" + key.location() + " (" + byId.size() + ")]"; }
}
