// Stand-in for NeoForge 21.1: the generated screen listing a mod's config values (ConfigurationScreen).
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    public final ModContainer mod;

    /**
     * The parent is ignored here, unlike NeoForge, which returns to it when closed.
     */
    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatable("neoforge.configuration.uitext.title", mod.getModId()));
        this.mod = mod;
    }
}
