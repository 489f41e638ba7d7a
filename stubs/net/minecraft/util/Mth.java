// Stand-in for Minecraft 1.21.1: maths helpers (Mth).
package net.minecraft.util;

public final class Mth {
    public static final float HALF_PI = (float) (Math.PI / 2);

    private Mth() {}

    public static int floor(double v) { int i = (int) v; return v < i ? i - 1 : i; }
    public static int abs(int v) { return Math.abs(v); }

    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static double inverseLerp(double v, double a, double b) { return (v - a) / (b - a); }
    public static double map(double v, double a0, double a1, double b0, double b1) { return lerp(inverseLerp(v, a0, a1), b0, b1); }

    public static int positiveModulo(int v, int m) { return Math.floorMod(v, m); }

    // Angles wrapped into [-180, 180).
    public static double wrapDegrees(double a) { double w = a % 360.0; if (w >= 180.0) w -= 360.0; if (w < -180.0) w += 360.0; return w; }

}
