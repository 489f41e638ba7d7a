// Stand-in for Minecraft 1.21.1: finds resources by id (ResourceManager, with ResourceProvider's open).
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/**
 * Only getResource is abstract here; Minecraft's ResourceManager also lists namespaces, resources
 * and packs.
 */
public interface ResourceManager {
    // The assets on the classpath (assets/<namespace>/<path>).
    ResourceManager CLASSPATH = id -> {
        String path = "/assets/" + id.getNamespace() + "/" + id.getPath();
        return ResourceManager.class.getResource(path) == null ? Optional.empty()
                : Optional.of(new Resource(() -> ResourceManager.class.getResourceAsStream(path)));
    };

    Optional<Resource> getResource(ResourceLocation id);

    default InputStream open(ResourceLocation id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }
}
