// Stand-in for Ponder: keeps the plugins and what they register.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.resources.ResourceLocation;

public final class PonderIndex {
    public static final List<PonderPlugin> PLUGINS = new ArrayList<>();
    /** Component -> schematic path -> storyboard. */
    public static final Map<ResourceLocation, Map<String, PonderStoryBoard>> SCENES = new LinkedHashMap<>();
    /** Tag -> components. */
    public static final Map<ResourceLocation, List<ResourceLocation>> TAGS = new LinkedHashMap<>();

    private PonderIndex() {}

    /** Keeps the plugin and lets it register its scenes and tags at once. */
    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
        plugin.registerScenes((PonderSceneRegistrationHelper<ResourceLocation>) (component, schematic, board) ->
                SCENES.computeIfAbsent(component, c -> new LinkedHashMap<>()).put(schematic, board));
        plugin.registerTags(new PonderTagRegistrationHelper<>() {
            @Override public void addTag(ResourceLocation tag, String title, String description) { TAGS.computeIfAbsent(tag, t -> new ArrayList<>()); }

            @Override public void addToTag(ResourceLocation tag, ResourceLocation component) { TAGS.computeIfAbsent(tag, t -> new ArrayList<>()).add(component); }
        });
    }
}
