/*
 * Tests how an assembled walker responds to changes made after assembly. Repositioning a knee with
 * the leg positioner replaces that leg's LegRuntime, and a block placed on the hull raises the
 * counted mass. A body joined to a leg segment by a fixed constraint becomes cargo that follows
 * the leg with contacts off. Contact filters that were lost are rebuilt once a missing leg body
 * appears. Each test uses its own Rig and moves hull poses or constraints by hand instead of
 * waiting for physics.
 */
package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.*;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.network.JointPosePayload;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Cargo and live rebuild. */
class WalkerCargoTest {
    @Test
    void editingAJointOfAnAssembledWalkerRederivesItsLegAndABlockBuiltOnRecountsTheMass() {
        Rig r = Rig.demo(DemoWalkers.Type.BUILT_SPIDER);
        LegRuntime leg = r.walking().get(0);
        // The second joint's parentPlot is the knee's cell in the plot. Its world position is used
        // to place the player.
        BlockPos knee = BlockPos.containing(leg.built.joints.get(1).parentPlot);
        Vec3 kneeAt = Sable.HELPER.projectOutOfSubLevel(Rig.GAME.level, Vec3.atCenterOf(knee));
        Rig.GAME.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.LEG_POSITIONER.get()));
        // The player holds the leg positioner and stands two blocks south of the knee before the
        // pose payload is sent.
        Rig.GAME.player.setPos(kneeAt.x, kneeAt.y, kneeAt.z + 2);
        // The 15 is in degrees: the leg's rest offset is expected to become toRadians(15).
        PacketDistributor.sendToServer(new JointPosePayload(knee, 15));
        Sandbox.ticks(Rig.GAME, 11);
        LegRuntime rebuilt = r.walking().get(0);
        // The leg is replaced by a new LegRuntime, not edited in place, and all six walking legs
        // are still there.
        assertNotSame(leg, rebuilt);
        assertEquals(Math.toRadians(15), rebuilt.built.restOffsets[1], 1e-9, "the leg re-derived with the knee's new rest angle");
        assertEquals(6, r.walking().size());

        double mass = r.core.totalMass;
        Rig.GAME.level.setBlock(r.core.getBlockPos().above(), Blocks.IRON_BLOCK.defaultBlockState(), 3);
        Sandbox.ticks(Rig.GAME, 10);
        // One iron block adds exactly 1 to totalMass here.
        assertEquals(mass + 1, r.core.totalMass, 1e-9, "mass recounted");
    }

    @Test
    void aBodyJoinedToALegRidesWithItAndIsLetGoWhenTheJoinGoes() {
        Rig r = Rig.demo(DemoWalkers.Type.BUILT_SPIDER);
        ServerSubLevelContainer bodies = SubLevelContainer.getContainer(Rig.GAME.level);
        LegRuntime leg = r.walking().get(0);
        // Segment 1 is the leg's second body, called the thigh in this test.
        ServerSubLevel thigh = (ServerSubLevel) bodies.getSubLevel(leg.built.segments.get(1));
        BlockPos cell = r.at.above(20);
        Rig.GAME.level.setBlock(cell, Blocks.IRON_BLOCK.defaultBlockState(), 3);
        // assembleBlocks turns the single iron cell into its own sub-level, bounded by a 1×1×1
        // box.
        ServerSubLevel crate = SubLevelAssemblyHelper.assembleBlocks(Rig.GAME.level, cell, List.of(cell),
                new BoundingBox3i(cell.getX(), cell.getY(), cell.getZ(), cell.getX(), cell.getY(), cell.getZ()));
        // A fixed joint anchored at each body's rotation point, with identity relative rotation.
        PhysicsConstraintHandle join = bodies.physicsSystem().getPipeline().addConstraint(thigh, crate,
                new FixedConstraintConfiguration(new Vector3d(thigh.logicalPose().rotationPoint()),
                        new Vector3d(crate.logicalPose().rotationPoint()), new Quaterniond()));
        Rig.GAME.tick();
        assertTrue(r.core.carried.containsKey(crate.getUniqueId()), "taken on as cargo");
        assertFalse(bodies.physicsSystem().getPipeline().contactsEnabled(r.hull, crate), "no contact with the walker");
        // One tick is enough to move the crate onto the thigh's position and turn off its contacts
        // with the hull.
        assertEquals(thigh.logicalPose().position().distance(crate.logicalPose().position()), 0, 1e-6, "placed on its join");

        Vector3d was = new Vector3d(crate.logicalPose().position());
        // Shifting the hull 0.4 north by hand still leaves the crate on the thigh after a tick, so
        // cargo is placed again every tick.
        r.hull.logicalPose().position().add(0, 0, -0.4);
        Rig.GAME.tick();
        assertTrue(was.distance(crate.logicalPose().position()) > 0.1);
        assertEquals(thigh.logicalPose().position().distance(crate.logicalPose().position()), 0, 1e-6, "moved with the leg");

        // Once the join is gone, the next tick drops the crate from carried and turns its hull
        // contacts back on.
        join.remove();
        Rig.GAME.tick();
        assertFalse(r.core.carried.containsKey(crate.getUniqueId()));
        assertTrue(bodies.physicsSystem().getPipeline().contactsEnabled(r.hull, crate), "let go");
    }

    @Test
    void aLegBodyMissingWhileTheFiltersAreMadeGetsThemOnceItIsThere() {
        Rig r = Rig.demo(DemoWalkers.Type.BUILT_SPIDER);
        ServerSubLevelContainer bodies = SubLevelContainer.getContainer(Rig.GAME.level);
        PhysicsPipeline pipeline = bodies.physicsSystem().getPipeline();
        LegRuntime leg = r.walking().get(0);
        ServerSubLevel shin = (ServerSubLevel) bodies.getSubLevel(leg.built.segments.get(2));
        ServerSubLevel otherShin = (ServerSubLevel) bodies.getSubLevel(r.walking().get(1).built.segments.get(2));
        // the filters are gone, as after a reload, and the shin's body is not loaded yet
        for (PhysicsConstraintHandle h : leg.built.contactFilters) h.remove();
        for (PhysicsConstraintHandle h : r.core.crossFilters) h.remove();
        // Clearing jointsReady makes the next tick build the filters again.
        r.core.jointsReady = false;
        // set returns the real id. The random one names no body, so the shin is missing during the
        // first rebuild.
        UUID id = leg.built.segments.set(2, UUID.randomUUID());
        Rig.GAME.tick();
        // With the real id back, this tick must add the filters that the previous tick skipped.
        leg.built.segments.set(2, id);
        Rig.GAME.tick();
        // Contacts reported off for a pair means a filter exists between them.
        assertFalse(pipeline.contactsEnabled(r.hull, shin), "filtered against the hull");
        assertFalse(pipeline.contactsEnabled(otherShin, shin), "and against the other legs");
    }
}
