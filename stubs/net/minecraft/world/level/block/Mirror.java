// Stand-in for Minecraft 1.21.1: mirroring across X or Z (Mirror).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction mirror(Direction dir) {
        if (this == FRONT_BACK && dir.getAxis() == Direction.Axis.X) return dir.getOpposite();
        if (this == LEFT_RIGHT && dir.getAxis() == Direction.Axis.Z) return dir.getOpposite();
        return dir;
    }
}
