/*
 * Tests the /walkers chat commands in a shared game world. "demo" builds and assembles a named
 * walker ahead of the player, and "debug" flips the static WalkerPhysics.DEBUG flag. The commands
 * exist only if the system property is set before the game starts, so the static block must set it
 * before Sandbox.game() runs.
 */
package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import dev.torbevia.Sandbox;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** /walkers demo and /walkers debug, registered because the game runs with -Dlet_it_walk.demo=true. */
class DemoCommandsTest {
    static final StandIn GAME;

    static {
        // This must come before Sandbox.game(). If the game started first, the demo and debug
        // commands would not be registered and both tests would get no expected reply.
        System.setProperty("let_it_walk.demo", "true");
        GAME = Sandbox.game();
    }

    @Test
    void demoBuildsTheNamedWalker12BlocksAheadWithA128RpmMotor() {
        BlockPos spot = Sandbox.spot();
        GAME.player.setPos(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
        // A yaw of 180 faces north (-z), so "12 ahead" means spot.z - 12.
        GAME.player.setYRot(180); // facing north
        assertEquals(List.of("Walker assembled: 6 legs, 109 blocks"), GAME.command("/walkers demo built_spider"));
        // the spider's core sits 2 back from the point 12 ahead, 7 up; its motor is in front of it
        WalkerCoreBlockEntity core = AssemblyTest.assembled(spot.offset(0, 7, -10));
        assertEquals(6, core.legs.size());
        CreativeMotorBlockEntity motor = null;
        // Motors sit inside the walker's sub-level, so each plot position is projected into world
        // space before it is compared with the cell one north of the core. The loop keeps the last
        // match, and if nothing matches, motor stays null and the next line throws.
        for (BlockEntity be : GAME.level.blockEntities())
            if (be instanceof CreativeMotorBlockEntity m && Sable.HELPER.projectOutOfSubLevel(GAME.level,
                    Vec3.atCenterOf(m.getBlockPos())).distanceTo(Vec3.atCenterOf(spot.offset(0, 7, -11))) < 1e-6) motor = m;
        assertEquals(128, motor.getGeneratedSpeed());

        // An unknown type name builds nothing and answers with a single error line.
        assertEquals(List.of("Unknown walker type: giraffe"), GAME.command("/walkers demo giraffe"));
    }

    @Test
    void debugTogglesTheWalkerDebugLogWithAChatLine() {
        // This expects DEBUG to start off. Two toggles return it to that value, so other tests
        // that read the static flag are unaffected.
        assertFalse(WalkerPhysics.DEBUG);
        assertEquals(List.of("Let it Walk! debug logging ON (see logs/latest.log)"), GAME.command("/walkers debug"));
        assertTrue(WalkerPhysics.DEBUG);
        assertEquals(List.of("Let it Walk! debug logging OFF"), GAME.command("/walkers debug"));
        assertFalse(WalkerPhysics.DEBUG);
    }
}
