// Stand-in for Minecraft 1.21.1: render state calls, taken and dropped (RenderSystem).
package com.mojang.blaze3d.systems;

/**
 * Both calls do nothing here, unlike the real GL calls.
 */
public final class RenderSystem {
    private RenderSystem() {}

    public static void clear(int mask, boolean onOsx) {}
    public static void lineWidth(float width) {}
}
