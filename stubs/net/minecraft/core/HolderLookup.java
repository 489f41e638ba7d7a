// Stand-in for Minecraft 1.21.1: registry look-ups (HolderLookup) and the set of them (Provider).
package net.minecraft.core;

import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    // Every lookup answers from the built-in registries.
    interface Provider {
        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return BuiltInRegistries.<T>registry(key).asLookup();
        }
    }
}
