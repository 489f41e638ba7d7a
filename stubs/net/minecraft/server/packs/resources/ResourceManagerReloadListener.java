// Stand-in for Minecraft 1.21.1: a reload listener that runs at once with the new resources (ResourceManagerReloadListener).
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
