/*
 * Tests driving an assembled hexapod with the control keys. Forward in a gear pushes the hull
 * north and steps the legs in tripods to footholds ahead, and left turns it. Drive is refused
 * while unpowered or parked, and the gear is capped by the drive motor's RPM. Raise and lower trim
 * ride height within limits scaled by stand height, lean sets roll, and a held jump charges a
 * crouch and then launches. The staticParkedLegs setting decides whether a parked walker welds its
 * feet.
 */
package dev.torbevia.walker;

import static dev.torbevia.walker.WalkerBrain.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import dev.torbevia.WalkersConfig;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.network.WalkerControlPayload;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

/** Gait and steering; suspension, lean and jump; the staticParkedLegs setting. */
class WalkerGaitTest {
    /**
     * The gear index is packed into the keys word at GEAR_SHIFT. Index 2 is the third gear,
     * matching gear == 2 below.
     */
    static final int GEAR_3 = 2 << GEAR_SHIFT;

    @Test
    void pilotKeysDriveTheHullAndStepTheLegsToFootholdsAhead() {
        Rig r = Rig.demo(DemoWalkers.Type.BUILT_SPIDER);
        r.drive(KEY_FORWARD | GEAR_3, 20);
        assertEquals(2, r.core.gear);
        assertEquals(1.0, r.core.throttle, 1e-9);
        Vector3dc push = r.handle().totalLinearImpulse();
        // Impulses add up on the hull's handle, and north is -z, so the push is strongly negative
        // on z with no sideways part.
        assertTrue(push.z() < -100 && Math.abs(push.x()) < 1e-6, "drive along the facing (north): " + push);

        Map<LegRuntime, Vec3> from = new HashMap<>();
        for (LegRuntime l : r.walking()) from.put(l, l.anchor);
        int most = 0;
        for (int i = 0; i < 30; i++) {
            r.hull.logicalPose().position().add(0, 0, -0.1); // the travel the physics would make
            r.drive(KEY_FORWARD | GEAR_3, 1);
            // Records the most legs swinging at once in any of the 30 ticks.
            most = Math.max(most, (int) r.walking().stream().filter(l -> l.state == LegRuntime.State.SWING).count());
        }
        assertEquals(3, most, "a hexapod swings a tripod at a time");
        assertTrue(r.core.stepCount >= 3);
        for (LegRuntime l : r.walking()) {
            // Every leg still swinging aims more than one block north of where its anchor began.
            if (l.state == LegRuntime.State.SWING) assertTrue(l.swingTo.z < from.get(l).z - 1, "swings ahead");
        }
        // At least three planted feet have moved more than two blocks north.
        assertTrue(r.walking().stream().filter(l -> l.grounded && l.anchor.z < from.get(l).z - 2).count() >= 3,
                "feet planted on footholds ahead");

        double spin = r.handle().totalAngularImpulse().y();
        r.drive(KEY_LEFT, 10);
        // A left turn gives a positive yaw rate and raises the angular impulse about y.
        assertTrue(r.core.yawRate > 0 && r.handle().totalAngularImpulse().y() > spin, "left turns the hull");
    }

    @Test
    void noDriveWhileUnpoweredOrParkedAndTheGearIsCappedByTheDriveRpm() {
        Rig r = Rig.demo(DemoWalkers.Type.BUILT_SPIDER);
        // The drive motor sits one block north of the core in the hull's plot.
        var motor = (CreativeMotorBlockEntity) Rig.GAME.level.getBlockEntity(r.core.getBlockPos().relative(Direction.NORTH));
        // 4 << GEAR_SHIFT asks for the fifth gear. 128 RPM grants it, while 32 RPM caps the gear
        // at index 2.
        r.drive(KEY_FORWARD | 4 << GEAR_SHIFT, 3);
        assertEquals(4, r.core.gear, "128 RPM allows the fifth gear");
        motor.generatedSpeed.setValue(32);
        r.drive(KEY_FORWARD | 4 << GEAR_SHIFT, 3);
        assertEquals(2, r.core.gear, "32 RPM allows the third gear");

        motor.generatedSpeed.setValue(0);
        r.drive(KEY_FORWARD, 20);
        assertFalse(r.core.isPowered());
        assertEquals(0, r.core.throttle, 1e-9);
        // At zero speed the core reports unpowered, and throttle and target velocity stay 0.
        assertEquals(0, r.core.targetVelocity.z, 1e-9, "no drive unpowered");

        motor.generatedSpeed.setValue(128);
        // Clicking the core with an empty hand toggles park, and click() puts the remote back
        // afterwards.
        r.click(ItemStack.EMPTY, r.core.getBlockPos());
        assertTrue(r.core.parked);
        assertEquals("Parked", r.lastTold());
        r.drive(KEY_FORWARD, 20);
        assertTrue(r.core.isPowered());
        assertEquals(0, r.core.throttle, 1e-9);
        assertEquals(0, r.core.targetVelocity.z, 1e-9, "no drive parked");
        r.click(ItemStack.EMPTY, r.core.getBlockPos());
        r.drive(KEY_FORWARD, 5);
        assertFalse(r.core.parked);
        // Five ticks after unparking are enough to lift throttle above 0.3.
        assertTrue(r.core.throttle > 0.3);
    }

    @Test
    void raiseAndLowerTrimTheHeightLeanTiltsAndAReleasedChargeJumps() {
        Rig r = Rig.demo(DemoWalkers.Type.BUILT_SPIDER);
        // stand is the lowest stand height among the walking legs, and the height limits scale
        // with it.
        double stand = r.walking().stream().mapToDouble(l -> l.gait().standHeight()).min().orElseThrow();
        r.drive(KEY_UP, 20);
        // The offset is clamped between -0.6×stand and 0.15×stand. For example, a stand of 4 gives
        // -2.4 to 0.6.
        assertEquals(0.15 * stand, r.core.heightOffset, 1e-9, "raised to the top");
        r.drive(KEY_DOWN, 80);
        assertEquals(-0.6 * stand, r.core.heightOffset, 1e-9, "lowered to the bottom");
        // lean() packs the roll into a byte. After 20 ticks the decoded roll equals MAX_LEAN to
        // within 1e-6.
        r.send(0, WalkerControlPayload.lean(MAX_LEAN), 0, 20);
        assertEquals(MAX_LEAN, r.core.leanRoll, 1e-6);

        r.drive(KEY_JUMP | KEY_FORWARD, JUMP_CHARGE_TICKS);
        assertTrue(r.core.jumpCharging);
        assertEquals(1.0, r.core.jumpCharge, 1e-9);
        assertEquals(0.45 * stand, r.core.crouch, 1e-9, "crouches deepest at full charge");
        assertEquals(0, r.core.throttle, 1e-9, "the direction keys only aim");
        // This is the baseline before release. Dropping the jump key on the next tick fires the
        // charge.
        double up = r.handle().totalAddedLinearVelocity().y();
        r.drive(KEY_FORWARD, 1);
        assertFalse(r.core.jumpCharging);
        assertTrue(r.core.airTicks > 0 && r.walking().stream().noneMatch(l -> l.grounded), "every foot lifts off");
        Vector3dc launch = r.handle().totalAddedLinearVelocity();
        // The launch adds more than 3 upward and heads north (z < -1), because forward was held
        // while charging.
        assertTrue(launch.y() - up > 3 && launch.z() < -1, "launched up and forward: " + launch);
    }

    @Test
    void aParkedWalkerFreezesItsLegsOnlyWithStaticParkedLegs() {
        Rig r = Rig.demo(DemoWalkers.Type.BUILT_SPIDER);
        r.click(ItemStack.EMPTY, r.core.getBlockPos());
        r.drive(0, 100);
        // Parked, the walker lowers its suspension but neither freezes nor welds unless the
        // setting is on.
        assertTrue(r.core.parked && r.core.parkDrop > 0, "parked, it lowers its suspension");
        assertFalse(r.core.parkFrozen);
        assertTrue(r.core.parkWelds.isEmpty());

        // Put back in finally so the shared config is unchanged for other tests.
        WalkersConfig.STATIC_PARKED_LEGS.set(true);
        try {
            r.drive(0, 100);
            assertTrue(r.core.parkFrozen);
            assertEquals(6, r.core.parkWelds.size(), "each foot welded to the hull");
            Vector3dc push = new Vector3d(r.handle().totalLinearImpulse());
            r.drive(KEY_FORWARD, 10);
            // The total impulse is unchanged after ten forward ticks, so no drive reached the
            // hull.
            assertEquals(push, r.handle().totalLinearImpulse(), "a frozen walker gets no drive");
            r.click(ItemStack.EMPTY, r.core.getBlockPos());
            r.drive(0, 1);
            assertFalse(r.core.parkFrozen);
            assertTrue(r.core.parkWelds.isEmpty(), "unparked, the welds are released");
        } finally {
            WalkersConfig.STATIC_PARKED_LEGS.set(false);
        }
    }
}
