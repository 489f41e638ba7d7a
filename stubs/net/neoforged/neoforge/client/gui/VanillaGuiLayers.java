// Stand-in for NeoForge 21.1: the names of the game's HUD layers (VanillaGuiLayers).
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    public static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");

    private VanillaGuiLayers() {}
}
