// Stand-in for Create: renderer helpers of rotating blocks (here only the turn angle).
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class KineticBlockEntityRenderer {
    /** Angle in radians the block has turned: 1 RPM is 6 degrees a second, 0.3 per tick. */
    public static float getAngleForBe(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
        float time = be.getLevel() == null ? 0 : be.getLevel().getGameTime() % 24000;
        // Create also adds a per-position offset and partial ticks; this stub does not.
        float degrees = (time * be.getSpeed() * 0.3f) % 360f;
        return (float) Math.toRadians(degrees);
    }
}
