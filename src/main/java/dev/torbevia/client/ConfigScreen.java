/*
 * Hooks NeoForge's generated configuration screen into the mod list entry, so the config values
 * can be edited there without a screen class of the mod's own.
 */
package dev.torbevia.client;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** The mod's entry in the mod list opens NeoForge's generated screen for both config files. */
public final class ConfigScreen {

    private ConfigScreen() {}

    /**
     * Called from the mod constructor on the client only. The generated screen lists the server and
     * client values under their let_it_walk.config.* translation keys.
     */
    public static void register(ModContainer container) {
        // The constructor reference serves as the factory, so each screen it opens is built for
        // this mod's container.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
