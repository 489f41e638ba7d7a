// Stand-in for Minecraft 1.21.1: item tags as the data files on the classpath give them (data/<ns>/tags/item/<path>.json).
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

final class ItemTagFiles {
    private static final Map<ResourceLocation, Set<ResourceLocation>> TAGS = new ConcurrentHashMap<>();

    private ItemTagFiles() {}

    static boolean contains(ResourceLocation tag, ResourceLocation item) { return item != null && members(tag, new HashSet<>()).contains(item); }

    private static Set<ResourceLocation> members(ResourceLocation tag, Set<ResourceLocation> seen) {
        Set<ResourceLocation> known = TAGS.get(tag);
        if (known != null || !seen.add(tag)) return known != null ? known : Set.of();
        Set<ResourceLocation> out = new HashSet<>();
        String path = "/data/" + tag.getNamespace() + "/tags/item/" + tag.getPath() + ".json";
        try (InputStream in = ItemTagFiles.class.getResourceAsStream(path)) {
            if (in != null) {
                for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("values")) {
                    // An object entry's "required" flag is never read and ids are not checked
                    // against the item registry here; Minecraft's tag loader fails a tag whose
                    // required entry is missing.
                    String id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                    if (id.startsWith("#")) out.addAll(members(ResourceLocation.parse(id.substring(1)), seen));
                    else out.add(ResourceLocation.parse(id));
                }
            }
        } catch (Exception ignored) {
            // an unreadable tag file holds nothing
        }
        TAGS.put(tag, out);
        return out;
    }
}
