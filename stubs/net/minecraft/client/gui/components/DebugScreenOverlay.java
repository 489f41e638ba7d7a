// Stand-in for Minecraft 1.21.1: the F3 debug overlay and whether it shows (DebugScreenOverlay).
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean shown;

    /**
     * Always false here, as nothing sets shown, where F3 toggles it in the game.
     */
    public boolean showDebugScreen() { return shown; }
}
