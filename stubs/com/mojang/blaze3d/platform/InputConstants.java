// Stand-in for Minecraft 1.21.1: key codes and key state (InputConstants).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_1 = 49;
    public static final int KEY_A = 65, KEY_B = 66, KEY_D = 68, KEY_E = 69, KEY_G = 71, KEY_H = 72, KEY_N = 78;
    public static final int KEY_Q = 81;
    public static final int KEY_R = 82;
    public static final int KEY_S = 83, KEY_V = 86, KEY_W = 87, KEY_Z = 90;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LALT = 342;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_RCONTROL = 345;

    /** Glue: the keys held down now, set by whoever drives the client. */
    public static final Set<Integer> HELD = new HashSet<>();

    private InputConstants() {}

    /**
     * Ignores window and reads HELD; the real one asks GLFW for the key's state.
     */
    public static boolean isKeyDown(long window, int key) { return HELD.contains(key); }
}
