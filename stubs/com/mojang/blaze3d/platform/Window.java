// Stand-in for Minecraft 1.21.1: the game window (Window).
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private final int width, height, guiScale;

    public Window(long handle, int width, int height, int guiScale) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long getWindow() { return handle; }
    public int getWidth() { return width; }
    /**
     * Same as getWidth; the real one separates framebuffer and window size.
     */
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }
}
