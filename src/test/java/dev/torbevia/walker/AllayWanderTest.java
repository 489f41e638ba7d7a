/*
 * Checks that an allay vessel core with no hub drives itself. While idle it picks random whims,
 * and it steers toward a player holding an amethyst shard who is between 5 and 20 blocks away.
 * After each GAME.tick the test reads vessel.input, analogDrive and analogTurn, so the placement
 * of the player before each tick decides what the vessel sees.
 */
package dev.torbevia.walker;

import static dev.torbevia.walker.WalkerBrain.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dev.torbevia.Sandbox;
import dev.torbevia.content.AllayVesselBlockEntity;
import dev.torbevia.demo.StandaloneWalkers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** A legged allay vessel with no hub walks on its own. */
class AllayWanderTest {
    static final StandIn GAME = Sandbox.game();

    @Test
    void aVesselWithNoHubWandersOnWhimsAndHeadsForAnAmethystLure() {
        BlockPos at = Sandbox.spot();
        BlockPos vesselAt = StandaloneWalkers.placeSpider(GAME.level, at, Direction.NORTH, false, false,
                StandaloneWalkers.Core.ALLAY);
        BuiltLegAssembler.assemble(GAME.level, vesselAt);
        AllayVesselBlockEntity vessel = (AllayVesselBlockEntity) Rig.coreNear(at);
        // The player starts 40 blocks east, out of lure range and with an empty hand.
        GAME.player.setPos(at.getX() + 40.5, at.getY(), at.getZ());
        GAME.tick();
        // Only bit 256 and KEY_FORWARD are masked, so other bits may be set by the first whim.
        assertEquals(256 | KEY_FORWARD, vessel.input & (256 | KEY_FORWARD), "the first whim walks");
        Set<List<Double>> whims = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            GAME.tick();
            // Each tick records its input, drive and turn as one entry; two or more distinct
            // entries over 200 ticks show that the whim changed.
            whims.add(List.of((double) vessel.input, vessel.analogDrive, vessel.analogTurn));
        }
        assertTrue(whims.size() >= 2, "a new whim within 180 ticks: " + whims);

        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.AMETHYST_SHARD));
        Vec3 centre = vessel.worldCentre();
        // The player stands 10 blocks east of the vessel's world centre, inside the lure range.
        GAME.player.setPos(centre.x + 10, centre.y, centre.z);
        GAME.tick();
        assertEquals(256 | KEY_RIGHT, vessel.input, "a lure to the right (east) turns it right");
        assertEquals(1.0, vessel.analogTurn, 1e-9, "at full turn, which no whim takes");
        GAME.player.setPos(centre.x, centre.y, centre.z - 10);
        GAME.tick();
        assertEquals(256 | KEY_FORWARD, vessel.input, "a lure ahead (north) walks it straight on");
        assertEquals(0.8, vessel.analogDrive, 1e-9);
        // 3 blocks is closer than 5 and 25 is further than 20, so in both cases no lure applies
        // and the turn stays below full.
        for (double away : new double[]{3, 25}) {
            GAME.player.setPos(centre.x + away, centre.y, centre.z);
            GAME.tick();
            assertTrue(vessel.analogTurn < 1, "no lure within 5 or beyond 20 blocks");
        }
    }
}
