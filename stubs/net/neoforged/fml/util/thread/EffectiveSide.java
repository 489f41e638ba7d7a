// Stand-in for NeoForge FML: the logical side of the current thread (EffectiveSide).
package net.neoforged.fml.util.thread;

import net.neoforged.fml.LogicalSide;

public final class EffectiveSide {
    /** The stand-in runs everything on one server thread; a test may switch it. */
    public static LogicalSide side = LogicalSide.SERVER;

    private EffectiveSide() {}

    /**
     * NeoForge decides this from the current thread.
     */
    public static LogicalSide get() { return side; }
}
