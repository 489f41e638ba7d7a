// Stand-in for the Sable schematic API: saved sub-levels (frame, pose, plot box, blocks with block entity data).
package dev.rew1nd.sableschematicapi.blueprint;

import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public record SableBlueprint(Vec3 origin, List<Body> bodies) {
    /** One block, at {@code offset} from the frame's blocks origin. */
    public record Block(BlockPos offset, BlockState state, @Nullable CompoundTag data) {
    }

    public record Body(SubLevelSaveFrame frame, Pose3dc pose, BoundingBox3ic box, List<Block> blocks) {
    }
}
