/*
 * Runs /walkers through the server's command dispatcher, both as the test player and as a console
 * source. One test lays stone, runs the build command, and finds the connector spider by where its
 * connector ends up. The other checks the gates: permission level, the player-only rule, and the
 * demo switch.
 */
package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.torbevia.Sandbox;
import dev.torbevia.content.ConnectorBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** /walkers test; without -Dlet_it_walk.demo=true the demo and debug commands are not there. */
class CommandsTest {
    static final StandIn GAME = Sandbox.game();

    @Test
    void walkersTestBuildsTheSpiderOnTheSurface14BlocksAheadAndSaysHowItWent() {
        BlockPos spot = Sandbox.spot();
        GAME.player.setPos(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
        GAME.player.setYRot(-90); // facing east
        // Lays a stone slab two blocks deep, from 5 to 23 blocks east and 9 blocks to either side,
        // so the point 14 ahead falls on it.
        for (BlockPos p : BlockPos.betweenClosed(spot.offset(5, 0, -9), spot.offset(23, 1, 9)))
            GAME.level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        assertEquals(List.of("Test walker: Walker assembled: 6 legs, 110 blocks"), GAME.command("/walkers test"));
        // the connector sits 7 above the surface (2 up from the floor here), 2 back from the point 14 ahead
        WalkerCoreBlockEntity hub = AssemblyTest.assembled(spot.offset(12, 9, 0));
        assertInstanceOf(ConnectorBlockEntity.class, hub);
        assertEquals(6, hub.legs.size());
    }

    @Test
    void theCommandsNeedPermissionTwoAPlayerAndTheDemoSwitch() {
        GAME.player.setPermissionLevel(0);
        // finally restores level 2 even if the assertion fails, so later tests that share GAME
        // keep command access.
        try {
            assertEquals(List.of("Unknown or incomplete command: walkers test"), GAME.command("/walkers test"));
        } finally {
            GAME.player.setPermissionLevel(2);
        }
        // A console source with level 4 and no entity passes the permission check but not the
        // player check, and the refusal goes to its own messages instead of being thrown.
        CommandSourceStack console = new CommandSourceStack(null, Vec3.ZERO, GAME.level, 4, GAME.server);
        assertDoesNotThrow(() -> GAME.server.getCommands().getDispatcher().execute("walkers test", console));
        assertEquals("Run this as a player", console.messages.get(0).getString());
        assertEquals(List.of("Unknown or incomplete command: walkers demo"), GAME.command("/walkers demo"));
        assertEquals(List.of("Unknown or incomplete command: walkers debug"), GAME.command("/walkers debug"));
    }
}
