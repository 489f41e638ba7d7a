// Stand-in for Minecraft 1.21.1: the cursor position in window pixels (MouseHandler).
package net.minecraft.client;

public class MouseHandler {
    private double x, y;

    public double xpos() { return x; }
    public double ypos() { return y; }

    /** Glue: the cursor moved, as the window reports it. */
    public void setPos(double x, double y) { this.x = x; this.y = y; }
}
