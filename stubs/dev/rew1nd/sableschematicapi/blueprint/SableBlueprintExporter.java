// Stand-in for the Sable schematic API: saves the sub-levels within a radius into a blueprint.
package dev.rew1nd.sableschematicapi.blueprint;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SableBlueprintExporter {
    private SableBlueprintExporter() {
    }

    /** Every sub-level whose world box comes within {@code radius} of {@code center}. */
    public static SableBlueprint export(ServerLevel level, Vec3 center, double radius) {
        BoundingBox3d area = new BoundingBox3d(center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
        List<ServerSubLevel> subs = new ArrayList<>();
        for (SubLevel s : Sable.HELPER.getAllIntersecting(level, area)) {
            BoundingBox3d b = s.boundingBox();
            double dx = Math.max(0, Math.max(b.minX - center.x, center.x - b.maxX));
            double dy = Math.max(0, Math.max(b.minY - center.y, center.y - b.maxY));
            double dz = Math.max(0, Math.max(b.minZ - center.z, center.z - b.maxZ));
            if (s instanceof ServerSubLevel ss && dx * dx + dy * dy + dz * dz <= radius * radius) subs.add(ss);
        }
        List<SubLevelSaveFrame> frames = new ArrayList<>();
        for (ServerSubLevel s : subs) {
            BoundingBox3ic box = s.getPlot().getBoundingBox();
            frames.add(new SubLevelSaveFrame(s.getUniqueId(), frames.size(), new BlockPos(box.minX(), box.minY(), box.minZ())));
        }
        BlueprintBlockSaveContext.Session session = new BlueprintBlockSaveContext.Session(List.copyOf(frames));
        List<SableBlueprint.Body> bodies = new ArrayList<>();
        for (int i = 0; i < subs.size(); i++) {
            ServerSubLevel s = subs.get(i);
            BoundingBox3ic box = s.getPlot().getBoundingBox();
            BlockPos origin = frames.get(i).blocksOrigin();
            List<SableBlueprint.Block> blocks = new ArrayList<>();
            for (int x = box.minX(); x <= box.maxX(); x++)
                for (int y = box.minY(); y <= box.maxY(); y++)
                    for (int z = box.minZ(); z <= box.maxZ(); z++) {
                        BlockPos p = new BlockPos(x, y, z);
                        BlockState state = level.getBlockState(p);
                        if (state.isAir()) continue;
                        BlockEntity be = level.getBlockEntity(p);
                        CompoundTag data = null;
                        if (be != null) {
                            data = be.saveWithFullMetadata(level.registryAccess());
                            SableBlueprintBlockMapper mapper = SableBlueprintMapperRegistry.get(be.getType());
                            if (mapper != null) data = mapper.save(new BlueprintBlockSaveContext(session, p, state), data);
                        }
                        blocks.add(new SableBlueprint.Block(p.subtract(origin), state, data));
                    }
            bodies.add(new SableBlueprint.Body(frames.get(i), new Pose3d(s.logicalPose()), new BoundingBox3i(box), blocks));
        }
        return new SableBlueprint(center, bodies);
    }
}
