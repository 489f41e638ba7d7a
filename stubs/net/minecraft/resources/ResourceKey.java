// Stand-in for Minecraft 1.21.1: registry-scoped keys (ResourceKey).
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final ResourceLocation ROOT = ResourceLocation.withDefaultNamespace("root");
    private final ResourceLocation registryName, location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) { this.registryName = registryName; this.location = location; }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        // A new key on every call here; the game interns keys, so equal keys there are the same
        // object.
        return new ResourceKey<>(registry.location, location);
    }
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) { return new ResourceKey<>(ROOT, location); }

    public ResourceLocation location() { return location; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof ResourceKey<?> k && registryName.equals(k.registryName) && location.equals(k.location);
    }
    @Override public int hashCode() { return 31 * registryName.hashCode() + location.hashCode(); }
    @Override public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
