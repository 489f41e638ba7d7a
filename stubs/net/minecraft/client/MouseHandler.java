// Stand-in for Minecraft 1.21.1: the cursor position in window pixels (MouseHandler).
package net.minecraft.client;

public class MouseHandler {
    private double x, y;

    public double xpos() { return x; }
    public double ypos() { return y; }
}
