// Stand-in for Ponder: keeps the plugins and what they register.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.resources.ResourceLocation;

public final class PonderIndex {
    public static final List<PonderPlugin> PLUGINS = new ArrayList<>();
    /** Component -> schematic path -> storyboard. */
    public static final Map<ResourceLocation, Map<String, PonderStoryBoard>> SCENES = new LinkedHashMap<>();

    private PonderIndex() {}

    /** Keeps the plugin and lets it register its scenes at once. */
    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
        // Runs at once here; Ponder calls registerScenes later, when it registers all plugins.
        plugin.registerScenes((PonderSceneRegistrationHelper<ResourceLocation>) (component, schematic, board) ->
                SCENES.computeIfAbsent(component, c -> new LinkedHashMap<>()).put(schematic, board));
    }
}
