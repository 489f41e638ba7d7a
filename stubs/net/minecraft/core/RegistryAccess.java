// Stand-in for Minecraft 1.21.1: access to the registries (RegistryAccess); all are the built-in ones here.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILTIN = new RegistryAccess() {};

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) { return BuiltInRegistries.registry(key); }
    default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return Optional.of(registryOrThrow(key)); }
}
