/*
 * Tests copying a walker as a Create schematic through Sable's sub-level serialization context.
 * Block entity data is written under a SAVE context that maps body ids to schematic ids, then
 * loaded under a PLACE context that maps those ids to fresh ones 100 blocks east. A second test
 * passes a joint through Create's moved-block transformer and checks that its lock, axis and mount
 * rotate. noSchematicInProgress clears the static current context after each test so that one
 * test's context does not leak into the next.
 */
package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.simibubi.create.api.contraption.transformable.MovedBlockTransformerRegistries;
import com.simibubi.create.content.contraptions.StructureTransform;
import com.simibubi.create.foundation.utility.BlockHelper;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.content.ConnectorBlockEntity;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.demo.StandaloneWalkers;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext.Mapping;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext.Type;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/** Create schematics copy a walker through the mod's safe writers and WalkerCopy; contraptions turn joints. */
class CopyTest {
    static final StandIn GAME = Sandbox.game();

    @AfterEach
    void noSchematicInProgress() {
        SubLevelSchematicSerializationContext.setCurrentContext(null);
    }

    @Test
    void aPastedWalkerCoreKeepsItsLegsInTheCopysBodiesAndItsCordsGetFreshIds() {
        BlockPos built = StandaloneWalkers.placeSpider(GAME.level, Sandbox.spot(), Direction.NORTH, false, false,
                StandaloneWalkers.Core.CONNECTOR);
        BuiltLegAssembler.assemble(GAME.level, built);
        ConnectorBlockEntity hub = (ConnectorBlockEntity) AssemblyTest.assembled(built);
        LegJointBlockEntity hip = null;
        for (BlockEntity be : GAME.level.blockEntities())
            if (be instanceof LegJointBlockEntity j && hub.cord(0).equals(j.cord(0))) hip = j;
        UUID hipBody = hip.child();
        // leg is the leg whose segments include the hip's child body. left is any other leg, and
        // its bodies are given no mapping.
        LegRuntime leg = hub.legs.stream().filter(l -> l.built.segments.contains(hipBody)).findFirst().orElseThrow();
        UUID walker = hub.walkerId();
        LegRuntime left = hub.legs.stream().filter(l -> l != leg).findFirst().orElseThrow();

        // saved: the hull and every leg body but one leg's get the schematic's own ids
        var save = new SubLevelSchematicSerializationContext(Type.SAVE, null);
        Map<UUID, UUID> named = new HashMap<>();
        named.put(Sable.HELPER.<SubLevel>getContaining(GAME.level, hub.getBlockPos()).getUniqueId(), null);
        for (LegRuntime l : hub.legs) if (l != left) for (UUID id : l.built.segments) named.put(id, null);
        // The hull and every segment outside left are keyed first, then each is given a random
        // schematic id; left's segments stay unmapped.
        named.replaceAll((id, none) -> UUID.randomUUID());
        named.forEach((id, as) -> save.putMapping(id, new Mapping(as, new Pose3d())));
        SubLevelSchematicSerializationContext.setCurrentContext(save);
        // The data is written while save is current, so only legs whose bodies are mapped are
        // kept, which gives 5 of 6.
        CompoundTag hubTag = BlockHelper.prepareBlockEntityData(GAME.level, hub.getBlockState(), hub);
        CompoundTag hipTag = BlockHelper.prepareBlockEntityData(GAME.level, hip.getBlockState(), hip);
        assertEquals(5, hubTag.getList("legs", Tag.TAG_COMPOUND).size(), "a leg whose bodies stay behind is left out");

        // placed: each saved body becomes a fresh one, 100 blocks east in the plots
        var place = new SubLevelSchematicSerializationContext(Type.PLACE, null);
        Map<UUID, UUID> fresh = new HashMap<>();
        // A pose translated by (100, 0, 0), with identity rotation and unit scale.
        Pose3d east = new Pose3d(new Vector3d(100, 0, 0), new Quaterniond(), new Vector3d(), new Vector3d(1, 1, 1));
        // Each schematic id maps to one fresh id per original body, so that fresh.get(original)
        // later names the copy of that body.
        named.forEach((id, as) -> place.putMapping(as, new Mapping(fresh.computeIfAbsent(id, k -> UUID.randomUUID()), east)));
        SubLevelSchematicSerializationContext.setCurrentContext(place);
        BlockPos at = Sandbox.spot();
        GAME.level.setBlock(at, ModContent.CONNECTOR_BLOCK.get().defaultBlockState().setValue(SimpleFacingBlock.FACING, Direction.NORTH), 3);
        GAME.level.setBlock(at.east(2), hip.getBlockState(), 3);
        ConnectorBlockEntity copy = (ConnectorBlockEntity) GAME.level.getBlockEntity(at);
        LegJointBlockEntity hipCopy = (LegJointBlockEntity) GAME.level.getBlockEntity(at.east(2));
        // Both tags are loaded while place is current, so the ids in them are rewritten to the
        // fresh ones.
        copy.loadWithComponents(hubTag, GAME.level.registryAccess());
        hipCopy.loadWithComponents(hipTag, GAME.level.registryAccess());

        assertEquals(5, copy.legs.size());
        LegRuntime copied = copy.legs.stream().filter(l -> l.built.segments.contains(fresh.get(hipBody))).findFirst().orElseThrow();
        // The copied leg's segments are the fresh ids of the original leg's segments, in the same
        // order, and joint 1's childPlot has moved 100 east with the pose.
        assertEquals(leg.built.segments.stream().map(fresh::get).toList(), copied.built.segments);
        assertEquals(leg.built.joints.get(1).childPlot.add(100, 0, 0), copied.built.joints.get(1).childPlot);
        assertEquals(fresh.get(hipBody), hipCopy.child());
        assertNotEquals(walker, copy.walkerId(), "the copy is a walker of its own");
        assertNotEquals(hub.cord(0), copy.cord(0), "the copy's cords are its own");
        assertEquals(copy.cord(0), hipCopy.cord(0), "and both ends of a cord agree");
    }

    @Test
    void aJointMovedWithAContraptionTurnsItsMountLockAndAxis() {
        BlockPos at = Sandbox.spot();
        GAME.level.setBlock(at, ModContent.LEG_JOINT.get().defaultBlockState(), 3);
        LegJointBlockEntity joint = (LegJointBlockEntity) GAME.level.getBlockEntity(at);
        // The joint gets no child body, axis (1, 0, 0) and mount EAST, and is then locked NORTH.
        joint.setChild(null, new Vec3(1, 0, 0), Direction.EAST);
        joint.setLocked(Direction.NORTH);
        // A clockwise quarter turn about Y maps NORTH to EAST, the x axis to z, and EAST to SOUTH,
        // which the assertions below check.
        MovedBlockTransformerRegistries.BLOCK_ENTITY_TRANSFORMERS.get(joint.getType())
                .transform(joint, new StructureTransform(BlockPos.ZERO, Direction.Axis.Y, Rotation.CLOCKWISE_90, Mirror.NONE));
        assertEquals(Direction.EAST, joint.locked());
        assertEquals(0, new Vec3(0, 0, 1).distanceTo(new Vec3(joint.axis().x, joint.axis().y, joint.axis().z)), 1e-6);
        // The mount is read after the lock has been cleared, and it has turned from EAST to SOUTH.
        joint.setLocked(null);
        assertEquals(Direction.SOUTH, joint.mount());
    }
}
