// Stand-in for Minecraft 1.21.1: one baked model face (BakedQuad).
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class BakedQuad {
    private final float[] positions;
    @Nullable private final Direction direction;
    private final boolean shade;

    /** positions: x, y, z of each corner in turn. */
    public BakedQuad(float[] positions, @Nullable Direction direction, boolean shade) {
        this.positions = positions;
        this.direction = direction;
        this.shade = shade;
    }

    public float[] positions() { return positions; }
    public boolean isShade() { return shade; }

    public Vector3f normal() {
        return direction == null ? new Vector3f(0, 1, 0)
                : new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }
}
