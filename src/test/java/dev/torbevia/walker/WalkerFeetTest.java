/*
 * Tests foot add-ons on demo walkers driven through Rig. In flight, jet feet light up and burn
 * lava, and hover height is trimmed by the raise and lower keys. With jet flight off in the
 * config, the charged jump still fires the jets. Spiked climbing feet toggle suction on the flight
 * key and take a wall as ground. A jet mount fitted with a spike welds to the world or to a body
 * it touches. Config changes are undone in finally blocks because the game is shared.
 */
package dev.torbevia.walker;

import static dev.torbevia.walker.WalkerBrain.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.WalkersConfig;
import dev.torbevia.content.JetFootBlock;
import dev.torbevia.content.JetMountBlock;
import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.SpikedFootBlock;
import dev.torbevia.demo.DemoWalkers;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Jets (and with flight off, the jet jump stays), climbing feet, grab. */
class WalkerFeetTest {
    @Test
    void theFlightKeyLightsTheJetsWhichBurnLavaAndPressedAgainLands() {
        Rig r = Rig.demo(DemoWalkers.Type.BUILT_JET_SPIDER);
        assertTrue(allFeet(r, s -> !s.getValue(JetFootBlock.LIT)));
        r.drive(KEY_FLIGHT, 1);
        // Forty ticks with no keys let the jets light and the feet lift off.
        r.drive(0, 40);
        assertTrue(r.core.flying);
        assertEquals("Jets on", r.lastTold());
        assertTrue(allFeet(r, s -> s.getValue(JetFootBlock.LIT)));
        assertTrue(r.core.lavaBurnt > 0, "lava burns");
        assertTrue(r.walking().stream().noneMatch(l -> l.grounded), "the feet hang");
        double hover = r.core.hoverHeight;
        r.drive(KEY_UP, 10);
        // Ten ticks of raising add 1.0 in total, or 0.1 per tick.
        assertEquals(hover + 1.0, r.core.hoverHeight, 1e-9, "the raise key climbs");
        r.drive(KEY_DOWN, 100);
        // A hundred ticks of lowering would go far below the floor, so 0.35 is where the hover
        // height stops.
        assertEquals(0.35, r.core.hoverHeight, 1e-9, "the lower key sinks no closer than touch-down");

        r.drive(KEY_FLIGHT, 1);
        assertEquals("Landing", r.lastTold());
        // The flight key only announces landing. Flight ends on the next tick, once the feet touch
        // ground.
        r.drive(0, 1);
        assertFalse(r.core.flying, "set down where the feet touch ground");
        assertTrue(allFeet(r, s -> !s.getValue(JetFootBlock.LIT)));
    }

    @Test
    void withJetFlightOffTheJetsStillThrowTheChargedJumpThreeTimesHigher() {
        Rig plain = Rig.demo(DemoWalkers.Type.BUILT_SPIDER);
        plain.drive(KEY_JUMP, JUMP_CHARGE_TICKS);
        double vPlain = launch(plain);
        Rig jets = Rig.demo(DemoWalkers.Type.BUILT_JET_SPIDER);
        // This is set after the jet walker is built and put back in finally so later tests see
        // flight on.
        WalkersConfig.JET_FLIGHT.set(false);
        try {
            jets.drive(KEY_JUMP, JUMP_CHARGE_TICKS);
            assertTrue(jets.core.jetJump && allFeet(jets, s -> s.getValue(JetFootBlock.LIT)), "charging lights the jets");
            // Jump height grows with the square of launch speed (h = v²/2g), so a squared speed
            // ratio of 3 means three times the height. For example, 4 for the plain spider goes
            // with about 6.93 for the jet one.
            assertEquals(3.0, Math.pow(launch(jets) / vPlain, 2), 1e-6, "three times the height");
            // The jet jump burns exactly 100 lava.
            assertEquals(100, jets.core.lavaBurnt, "the jet jump burns its lava");
            jets.handle().setLinearVelocity(new Vector3d()); // back on the ground, as the physics would bring it
            jets.drive(0, 15);
            // Fifteen grounded ticks clear jetJump and put out every jet.
            assertFalse(jets.core.jetJump || allFeet(jets, s -> s.getValue(JetFootBlock.LIT)), "out once landed");
        } finally {
            WalkersConfig.JET_FLIGHT.set(true);
        }
    }

    @Test
    void climbingFeetToggleSuctionAndTakeAWallAheadForGround() {
        Rig r = Rig.demo(DemoWalkers.Type.BUILT_CLIMB_SPIDER);
        // A climbing spider starts with suction on, and one tick arms all its spikes.
        r.drive(0, 1);
        assertTrue(r.core.climbing && allFeet(r, s -> s.getValue(SpikedFootBlock.ARMED)), "the spikes grip");
        r.drive(KEY_FLIGHT, 1);
        assertEquals("Suction off", r.lastTold());
        r.drive(0, 1);
        assertFalse(r.core.climbing || r.core.flying);
        assertTrue(allFeet(r, s -> !s.getValue(SpikedFootBlock.ARMED)));

        // A stone wall 17 wide and 10 high, seven blocks north of the spot, right in the walker's
        // path.
        for (int x = -8; x <= 8; x++) for (int y = 0; y < 10; y++)
            Rig.GAME.level.setBlock(r.at.offset(x, y, -7), Blocks.STONE.defaultBlockState(), 3);
        r.drive(KEY_FORWARD, 20);
        // With suction off, walking into the wall leaves the walker upright with no target up.
        assertTrue(r.core.upright() && r.core.targetUp == null, "without suction the world's up holds");

        r.drive(KEY_FLIGHT, 1);
        assertEquals("Suction on", r.lastTold());
        r.drive(KEY_FORWARD, 40);
        assertTrue(r.core.climbing);
        // The wall faces south, so its normal (0,0,1) becomes surfaceUp. toSurface maps that
        // normal to (0,1,0), and rounding removes float error.
        assertEquals(new Vector3d(0, 0, 1), r.core.surfaceUp, "the wall facing it is its ground now");
        assertEquals(new Vector3d(0, 1, 0), r.core.toSurface.transform(new Vector3d(0, 0, 1)).round(), "in the wall's frame");
    }

    @Test
    void theGrabKeyWeldsASpikeToWhatItTouchesAndPressedAgainLetsGo() {
        BlockPos at = Sandbox.spot();
        BlockPos core = DemoWalkers.place(Rig.GAME.level, at, Direction.NORTH, DemoWalkers.Type.BUILT_SPIDER, at.getY());
        // The mount goes 7 up and 4 north on the built spider before assembly, so it joins the
        // hull. Using a climbing foot item on it fits a spike.
        BlockPos mountAt = at.offset(0, 7, -4);
        Rig.GAME.level.setBlock(mountAt, ModContent.JET_MOUNT.get().defaultBlockState().setValue(JetMountBlock.FACING, Direction.NORTH), 3);
        Sandbox.use(Rig.GAME.player, new ItemStack(ModContent.CLIMBING_FOOT_ITEM.get()), mountAt, Direction.UP);
        BuiltLegAssembler.assemble(Rig.GAME.level, core);
        Rig r = new Rig(at, Rig.coreNear(at));
        // Lists the hull's mounts that have a spike and takes the first, the one placed above.
        JetMountBlockEntity mount = WalkerGrab.mounts(r.core, r.hull, JetMountBlockEntity::hasSpike).get(0).mount();

        r.drive(KEY_GRAB, 1);
        // With nothing at the nozzle, the grab fails with a message and makes no weld.
        assertEquals("Nothing to take hold of", r.lastTold());
        assertFalse(mount.gripping());

        // The cell 0.6 along the nozzle axis from the nozzle, taken into world space, is where the
        // spike will touch stone.
        BlockPos cell = BlockPos.containing(r.hull.logicalPose().transformPosition(
                mount.nozzlePlot().add(mount.nozzleAxis().scale(0.6))));
        Rig.GAME.level.setBlock(cell, Blocks.STONE.defaultBlockState(), 3);
        r.drive(0, 1);
        r.drive(KEY_GRAB, 1);
        assertEquals("Holding on", r.lastTold());
        PhysicsConstraintHandle weld = mount.grab;
        // A null body B means the weld holds the hull to the world rather than to another
        // sub-level.
        assertTrue(mount.gripping() && weld.isValid() && weld.getBodyA() == r.hull && weld.getBodyB() == null,
                "welded to the world");
        r.drive(0, 1);
        r.drive(KEY_GRAB, 1);
        assertEquals("Let go", r.lastTold());
        assertFalse(mount.gripping() || weld.isValid());

        // The same stone cell becomes its own body, so the next grab has to weld to that body.
        ServerSubLevel rock = SubLevelAssemblyHelper.assembleBlocks(Rig.GAME.level, cell, List.of(cell),
                new BoundingBox3i(cell.getX(), cell.getY(), cell.getZ(), cell.getX(), cell.getY(), cell.getZ()));
        r.drive(0, 1);
        r.drive(KEY_GRAB, 1);
        assertTrue(mount.gripping() && mount.grab.getBodyB() == rock, "welded to the body it touches");
    }

    static boolean allFeet(Rig r, Predicate<BlockState> test) {
        // Reads each walking leg's foot block state at its plot position.
        return r.walking().stream().allMatch(l -> test.test(Rig.GAME.level.getBlockState(l.built.footBlockPlot())));
    }

    /** Releases the charged jump; the upward speed the hull is launched with. */
    static double launch(Rig r) {
        // One tick with no keys releases the charge. The hull's y velocity right after is the
        // launch speed.
        r.drive(0, 1);
        return r.handle().getLinearVelocity(new Vector3d()).y();
    }
}
