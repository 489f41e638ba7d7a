// Stand-in for Minecraft 1.21.1: the advancements loaded from data/<namespace>/advancement/<path>.json (ServerAdvancementManager).
package net.minecraft.server;

import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Optional<AdvancementHolder>> advancements = new HashMap<>();

    // Null when no such file is on the classpath or it is not a JSON object.
    @Nullable public AdvancementHolder get(ResourceLocation id) {
        return advancements.computeIfAbsent(id, ServerAdvancementManager::load).orElse(null);
    }

    private static Optional<AdvancementHolder> load(ResourceLocation id) {
        String path = "/data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        try (InputStream in = ServerAdvancementManager.class.getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            // Any JSON object is taken as it stands, while the game parses it into an advancement
            // and skips files that fail.
            return Optional.of(new AdvancementHolder(id, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
