/*
 * Tests that a destroyed walker core keeps its legs. The remnant is recorded per hull id in the
 * level's saved data under "let_it_walk_remnants". Its legs hang from damped, unpowered hinges
 * that are rebuilt if one breaks. A new core placed in the same hull adopts the same segment
 * bodies in the same order, and then the record and the hinges are dropped. The second test checks
 * that destroying a connector hub records a remnant too. hinges() picks out the ragdoll joints by
 * their motor's damping value.
 */
package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.demo.StandaloneWalkers;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** A broken core leaves its legs as a limp remnant, kept in the level's saved data, for a new core to adopt. */
class RemnantsTest {
    static final StandIn GAME = Sandbox.game();

    @Test
    void aBrokenCoreLeavesLimpLegsThatANewCoreInTheSameHullAdopts() {
        BlockPos spot = Sandbox.spot();
        // place returns the core's position, and assemble turns the placed blocks into a hull
        // sub-level plus one body per leg segment.
        BlockPos at = DemoWalkers.place(GAME.level, spot, Direction.NORTH, DemoWalkers.Type.BUILT_SPIDER, spot.getY());
        BuiltLegAssembler.assemble(GAME.level, at);
        WalkerCoreBlockEntity core = AssemblyTest.assembled(at);
        // After assembly the core's block lives in the hull's plot, so later destroy and setBlock
        // calls use this plot position, not the original one.
        BlockPos plot = core.getBlockPos();
        ServerSubLevel hull = Sable.HELPER.getContaining(GAME.level, plot);
        List<UUID> segments = new ArrayList<>();
        // Segment ids are gathered leg by leg in order. The heir's list is built the same way, so
        // list equality means the same bodies in the same order.
        for (LegRuntime leg : core.legs) segments.addAll(leg.built.segments);
        // This is the y of the first leg's first rest pivot. The heir check expects it to be one
        // lower.
        double hipY = core.legs.get(0).built.restPivots[0][1];

        // Passing false destroys the core without dropping it as an item.
        GAME.level.destroyBlock(plot, false);
        assertTrue(WalkerRemnants.waiting(GAME.level, hull.getUniqueId()));
        // get with a null factory only finds saved data that already exists. If the remnant record
        // had not created it, data would be null and the next line would throw.
        SavedData data = GAME.level.getDataStorage().get(null, "let_it_walk_remnants");
        assertTrue(data.isDirty(), "saved with the level");
        // This serialises into a fresh tag and reads the "walkers" list. Each entry pairs a "hull"
        // UUID with a "data" compound that holds the "legs" list.
        ListTag saved = data.save(new CompoundTag(), GAME.level.registryAccess()).getList("walkers", Tag.TAG_COMPOUND);
        assertTrue(saved.stream().map(t -> (CompoundTag) t).anyMatch(w -> w.getUUID("hull").equals(hull.getUniqueId())
                && w.getCompound("data").getList("legs", Tag.TAG_COMPOUND).size() == 6), "the hull's six legs are kept");

        // Ten ticks give the remnant check time to build the ragdoll hinges.
        Sandbox.ticks(GAME, 10);
        List<RotaryConstraintHandle> limp = hinges(segments);
        // Six legs with three hinges each make the 18.
        assertEquals(18, limp.size(), "a damped, unpowered hinge at every joint");
        for (RotaryConstraintHandle h : limp) {
            assertEquals(0, h.getMotor(RotaryConstraintHandle.DEFAULT_AXIS).stiffness());
            assertFalse(h.areContactsEnabled());
        }
        // Removing one hinge breaks the ragdoll. The count is back to 18 ten ticks later, so the
        // check restores missing hinges, not just builds them once.
        limp.get(0).remove();
        Sandbox.ticks(GAME, 10);
        limp = hinges(segments);
        assertEquals(18, limp.size(), "a broken ragdoll is rebuilt on the next check");

        BlockPos fresh = plot.above();
        // The old core cell is refilled with casing and the new core goes one block above it,
        // inside the same hull. Flag 3 updates neighbours and sends the change to clients.
        GAME.level.setBlock(plot, ModContent.KLAXIUM_CASING.get().defaultBlockState(), 3);
        GAME.level.setBlock(fresh, ModContent.WALKER_CORE.get().defaultBlockState()
                .setValue(SimpleFacingBlock.FACING, Direction.NORTH), 3);
        Sandbox.ticks(GAME, 2);
        WalkerCoreBlockEntity heir = WalkerCoreBlockEntity.at(GAME.level, fresh);
        assertEquals(6, heir.legs.size());
        List<UUID> adopted = new ArrayList<>();
        for (LegRuntime leg : heir.legs) adopted.addAll(leg.built.segments);
        assertEquals(segments, adopted);
        // The new core is one block higher, so pivots measured from it drop by one. For example, a
        // hip at y 0.5 becomes -0.5.
        assertEquals(hipY - 1, heir.legs.get(0).built.restPivots[0][1], 1e-9, "re-based on the new core");
        assertFalse(WalkerRemnants.waiting(GAME.level, hull.getUniqueId()));
        // limp still holds the handles from before adoption. All of them being invalid shows the
        // ragdoll was removed, not left beside the live legs.
        assertTrue(limp.stream().noneMatch(PhysicsConstraintHandle::isValid), "the ragdoll is let go");
    }

    @Test
    void aBrokenConnectorLeavesItsLegsForTheNextHubToo() {
        // A standalone spider whose hub is a connector rather than a walker core.
        BlockPos at = StandaloneWalkers.placeSpider(GAME.level, Sandbox.spot(), Direction.NORTH, false, false,
                StandaloneWalkers.Core.CONNECTOR);
        BuiltLegAssembler.assemble(GAME.level, at);
        BlockPos plot = AssemblyTest.assembled(at).getBlockPos();
        ServerSubLevel hull = Sable.HELPER.getContaining(GAME.level, plot);
        GAME.level.destroyBlock(plot, false);
        assertTrue(WalkerRemnants.waiting(GAME.level, hull.getUniqueId()));
    }

    /** The ragdoll hinges on these bodies: rotary joints whose motor is set to damp only. */
    static List<RotaryConstraintHandle> hinges(List<UUID> bodies) {
        // Scans every constraint in the level's physics pipeline, not just this walker's.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(GAME.level);
        List<RotaryConstraintHandle> out = new ArrayList<>();
        for (PhysicsConstraintHandle h : container.physicsSystem().getPipeline().getConstraints()) {
            // Non-rotary constraints get a null motor and are skipped.
            var motor = h instanceof RotaryConstraintHandle r ? r.getMotor(RotaryConstraintHandle.DEFAULT_AXIS) : null;
            // Only valid rotary joints whose motor damping is exactly 1.5 and whose body B is one
            // of the given segments count. This leaves out hinges of other walkers in the shared
            // world.
            if (motor != null && motor.damping() == 1.5 && h.isValid() && bodies.contains(h.getBodyB().getUniqueId()))
                out.add((RotaryConstraintHandle) h);
        }
        return out;
    }
}
