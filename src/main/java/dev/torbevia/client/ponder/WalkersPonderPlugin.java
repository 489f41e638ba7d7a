/*
 * Registers the mod's Ponder scenes. Each scene is a storyboard that sets its title and then idles
 * for LENGTH ticks, and add attaches the same storyboard to every item it lists, so several items
 * open one scene.
 */
package dev.torbevia.client.ponder;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.resources.ResourceLocation;

/**
 * The mod's Ponder entries: five scenes, each played on its schematic in
 * assets/let_it_walk/ponder/, filed under the items they explain.
 */
public class WalkersPonderPlugin implements PonderPlugin {

    /** Every scene runs this long, in ticks, before it can be replayed. */
    private static final int LENGTH = 80;

    @Override
    public String getModId() {
        // The same namespace add uses for the item ids.
        return "let_it_walk";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        add(helper, "walker_core", "Building a Walker", "walker_core");
        add(helper, "walker_gears", "Gears and Drive Speed", "walker_core");
        // Three items share this one scene, and any of them opens it.
        add(helper, "leg_joints", "Leg Joints", "leg_hinge", "leg_swivel", "leg_joint");
        add(helper, "walker_feet", "Walker Feet", "leg_foot", "claw_foot", "jet_foot", "climbing_foot", "jet_mount");
        add(helper, "pilot_controls", "Piloting a Walker", "pilot_controls", "remote_pilot_controller");
    }

    /** One scene, on the schematic of the same name, for each listed item. */
    private static void add(PonderSceneRegistrationHelper<ResourceLocation> helper, String scene, String title,
                            String... items) {
        // Built once for each scene and shared by every listed item.
        PonderStoryBoard board = (builder, util) -> {
            builder.title(scene, title);
            builder.idle(LENGTH);
        };
        for (String item : items) {
            // The item id is taken in the mod's namespace; the scene name is also the schematic's
            // name and the title's key.
            helper.addStoryBoard(ResourceLocation.fromNamespaceAndPath("let_it_walk", item), scene, board);
        }
    }
}
