// Stand-in for Minecraft 1.21.1: how two shapes combine (BooleanOp).
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    /**
     * OR is the only operation here; Minecraft defines more.
     */
    BooleanOp OR = (a, b) -> a || b;

    boolean apply(boolean a, boolean b);
}
