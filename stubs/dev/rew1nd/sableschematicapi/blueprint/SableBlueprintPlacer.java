// Stand-in for the Sable schematic API: pastes a blueprint's sub-levels as new sub-levels, moved from its origin to a point.
package dev.rew1nd.sableschematicapi.blueprint;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class SableBlueprintPlacer {
    private SableBlueprintPlacer() {
    }

    public record Result(List<ServerSubLevel> subLevels) {
        public int placedSubLevels() { return subLevels.size(); }
    }

    /** Places every saved sub-level in a fresh plot, posed as saved but moved by {@code at - origin}. */
    public static Result place(ServerLevel level, SableBlueprint blueprint, Vec3 at) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        Vec3 shift = at.subtract(blueprint.origin());
        BlueprintBlockPlaceContext.Session session = new BlueprintBlockPlaceContext.Session();
        List<ServerSubLevel> placed = new ArrayList<>();
        List<BlockPos> origins = new ArrayList<>();
        // blocks and sub-levels first, so every id is mapped before any block entity loads
        for (SableBlueprint.Body body : blueprint.bodies()) {
            LevelPlot plot = container.newPlot(body.box());
            BoundingBox3ic pb = plot.getBoundingBox();
            BlockPos origin = new BlockPos(pb.minX(), pb.minY(), pb.minZ());
            BlockPos d = origin.subtract(body.frame().blocksOrigin());
            ServerSubLevel sub = new ServerSubLevel(UUID.randomUUID(), level, plot);
            sub.logicalPose().set(body.pose());
            sub.logicalPose().position().add(shift.x, shift.y, shift.z);
            sub.logicalPose().rotationPoint().add(d.getX(), d.getY(), d.getZ());
            sub.lastPose().set(sub.logicalPose());
            container.addSubLevel(sub);
            for (SableBlueprint.Block b : body.blocks()) level.setBlock(origin.offset(b.offset()), b.state(), SubLevelAssemblyHelper.MOVE_FLAGS);
            session.placed(body.frame(), origin, sub.getUniqueId());
            placed.add(sub);
            origins.add(origin);
        }
        for (int i = 0; i < placed.size(); i++) {
            for (SableBlueprint.Block b : blueprint.bodies().get(i).blocks()) {
                if (b.data() == null) continue;
                BlockPos p = origins.get(i).offset(b.offset());
                BlockEntity be = level.getBlockEntity(p);
                if (be == null) continue;
                CompoundTag tag = b.data().copy();
                tag.putInt("x", p.getX());
                tag.putInt("y", p.getY());
                tag.putInt("z", p.getZ());
                SableBlueprintBlockMapper mapper = SableBlueprintMapperRegistry.get(be.getType());
                if (mapper != null) mapper.beforeLoadBlockEntity(new BlueprintBlockPlaceContext(session, p, b.state()), tag);
                be.loadWithComponents(tag, level.registryAccess());
                be.setChanged();
            }
        }
        return new Result(placed);
    }
}
