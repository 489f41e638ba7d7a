// Stand-in for Minecraft 1.21.1: access to the registries (RegistryAccess); all are the built-in ones here.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILTIN = new RegistryAccess() {};
}
