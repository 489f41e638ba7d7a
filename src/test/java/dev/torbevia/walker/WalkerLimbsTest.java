/*
 * Drives demo walkers through a test Rig to check the limbs. On the giant, the two footless limbs
 * swing their shoulder joints as it walks, and limb control payloads can take one in hand and let
 * it go. On the spider, each physics step re-solves a leg's joints, teleports its segment bodies
 * and keeps the foot on its foothold. Both tests shift the hull's logical pose by hand before
 * driving, as the physics would.
 */
package dev.torbevia.walker;

import static dev.torbevia.walker.WalkerBrain.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.network.WalkerControlPayload;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Arms and physics substeps. */
class WalkerLimbsTest {
    @Test
    void armsSwingWithTheGaitAndTheLimbKeyTakesOneInHand() {
        Rig r = Rig.demo(DemoWalkers.Type.BUILT_GIANT);
        assertEquals(2, r.walking().size());
        LegRuntime arm = WalkerLimbs.limb(r.core, 1);
        assertTrue(arm.arm && r.core.legs.stream().filter(l -> l.arm).count() == 2, "the limbs without a foot are arms");
        // Both bounds start at 0, so the assertion needs the shoulder to dip below -0.1 and rise
        // above 0.02 at some point.
        double low = 0, high = 0;
        for (int i = 0; i < 40; i++) {
            r.hull.logicalPose().position().add(0, 0, -0.08); // the travel the physics would make
            // Each of the 40 rounds moves the hull 0.08 toward negative z (3.2 in all), then
            // drives one step with forward held.
            r.drive(KEY_FORWARD, 1);
            low = Math.min(low, arm.built.angles[arm.shoulder]);
            high = Math.max(high, arm.built.angles[arm.shoulder]);
        }
        assertTrue(r.core.stepCount > 0 && low < -0.1 && high > 0.02, "the shoulder swings back and forth: " + low + ".." + high);

        // A limb payload for limb 1 with zero offsets takes the arm in hand. Vec3 is immutable, so
        // hand keeps this first position while manualFoot is replaced.
        r.send(0, (byte) 0, WalkerControlPayload.limb(1, 0, 0), 2);
        Vec3 hand = arm.manualFoot;
        assertNotNull(hand, "taken in hand");
        // The offsets grow by 5 a send, ending at 100, 100. The hand must end more than 5 higher
        // and more than 5 lower in z.
        for (int i = 1; i <= 20; i++) r.send(0, (byte) 0, WalkerControlPayload.limb(1, 5 * i, 5 * i), 1);
        assertTrue(arm.manualFoot.y > hand.y + 5 && arm.manualFoot.z < hand.z - 5, "raised and reached forward (north)");
        assertTrue(Math.abs(arm.built.angles[arm.shoulder]) > 0.5, "the joints follow the hand");
        // Sending 0 in place of a limb payload releases the arm.
        r.send(0, (byte) 0, 0, 1);
        assertNull(arm.manualFoot, "let go");
    }

    @Test
    void eachPhysicsStepSolvesTheLegsAndPlacesTheirBodies() {
        Rig r = Rig.demo(DemoWalkers.Type.BUILT_SPIDER);
        ServerSubLevelContainer bodies = SubLevelContainer.getContainer(Rig.GAME.level);
        LegRuntime leg = r.walking().get(0);
        ServerSubLevel shin = (ServerSubLevel) bodies.getSubLevel(leg.built.segments.get(2));
        // The body at segment 2 of the first walking leg is the one whose teleports are counted.
        int placed = RigidBodyHandle.of(shin).teleportCount();
        double[] angles = leg.built.angles.clone();
        r.hull.logicalPose().position().add(0, 0.8, 0); // the hull rises, as the physics would lift it
        // Two steps with no keys, so the count must grow by exactly 2.
        r.drive(0, 2);
        assertEquals(placed + 2, RigidBodyHandle.of(shin).teleportCount(), "placed every step");
        assertFalse(Arrays.equals(angles, leg.built.angles), "the joints re-solved");
        // The hull rose 0.8, yet the foot must stay within 0.1 of its anchor.
        assertEquals(0, leg.actualFoot.distanceTo(leg.anchor), 0.1, "the foot kept on its foothold");
    }
}
