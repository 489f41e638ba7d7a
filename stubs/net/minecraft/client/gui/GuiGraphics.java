// Stand-in for Minecraft 1.21.1: the GUI drawing surface; takes calls and draws nothing (GuiGraphics).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final int width, height;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {}

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {}

    public void drawCenteredString(Font font, Component text, int x, int y, int colour) {}

    /**
     * Returns the end x without the extra pixel the game adds when shadow is true.
     */
    public int drawString(Font font, Component text, int x, int y, int colour, boolean shadow) { return x + font.width(text); }

    public void fill(int minX, int minY, int maxX, int maxY, int colour) {}
}
