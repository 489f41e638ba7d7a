/*
 * Checks that the server's answers reach the client. A control packet for a remote-linked walker
 * must make PilotInput's private status match the core. A click on a walker core must add an
 * assembly show to AssemblyShowClient. Both read private client state by reflection through
 * status() and shows(), so these helpers rely on a method named status, a field named SHOWS and a
 * per-show method named parts.
 */
package dev.torbevia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.client.AssemblyShowClient;
import dev.torbevia.client.PilotInput;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.WalkerBrain;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** The server-to-client payloads, sent by the server code that sends them, reaching the client. */
class ClientboundPayloadsTest {
    private final StandIn game = Sandbox.client();

    @Test
    void aControlPacketIsAnsweredWithTheWalkersStatus() throws ReflectiveOperationException {
        BlockPos spot = Sandbox.spot();
        BlockPos at = DemoWalkers.place(game.level, spot, Direction.NORTH, DemoWalkers.Type.BUILT_SPIDER, spot.getY());
        ItemStack remote = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        // Using the remote on the core before assembly links the remote to that walker; the walker
        // id is read next, before assembly moves the core.
        Sandbox.use(game.player, remote, at, Direction.UP);
        UUID id = WalkerCoreBlockEntity.at(game.level, at).walkerId();
        BuiltLegAssembler.assemble(game.level, at);
        game.tick();
        // After assembly the core is looked up by id through the server, since it may no longer be
        // at its old position.
        WalkerCoreBlockEntity core = WalkerCoreBlockEntity.linked(game.server, id);
        assertNotNull(core);
        // Before any control packet the client has heard nothing, so its status is NONE.
        assertEquals(PilotStatusPayload.NONE, status());

        // The remote must be in hand, because the packet claims REMOTE and gives BlockPos.ZERO
        // instead of a station position.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, remote);
        PacketDistributor.sendToServer(new WalkerControlPayload(BlockPos.ZERO, WalkerBrain.KEY_FORWARD, (byte) 0, (byte) 0,
                0, (byte) 0, WalkerControlPayload.REMOTE, ""));
        assertEquals(WalkerBrain.KEY_FORWARD, core.input);
        // The status must match the core's power, its drive speed cut to an int, and its jet jump,
        // with the found flag true.
        assertEquals(new PilotStatusPayload(true, core.isPowered(), (int) core.driveSpeed(), core.jetJump), status());
        assertTrue(status().rpm() > 0);
    }

    @Test
    void aClickOnTheCoreShowsTheAssemblyPartByPartOnTheClient() throws ReflectiveOperationException {
        BlockPos spot = Sandbox.spot();
        BlockPos at = DemoWalkers.place(game.level, spot, Direction.NORTH, DemoWalkers.Type.BUILT_SPIDER, spot.getY());
        // Counted first, because the client's list may already hold shows from earlier tests.
        int before = shows().size();
        Sandbox.use(game.player, ItemStack.EMPTY, at, Direction.UP);
        assertEquals(before + 1, shows().size());
        List<Set<BlockPos>> hull = shows().get(before);
        // The new show's first frame is the hull alone: one set that holds the core.
        assertEquals(1, hull.size());
        assertTrue(hull.get(0).contains(at));

        // Seven ticks bring the show to its last frame.
        Sandbox.ticks(game, 7);
        List<Set<BlockPos>> last = shows().get(shows().size() - 1);
        // the hull, then all six legs lit by the show's last frame
        assertEquals(7, last.size());
        assertEquals(hull.get(0), last.get(0));
    }

    /** What the pilot's client last heard of its walker. */
    private static PilotStatusPayload status() throws ReflectiveOperationException {
        // status is a private static method, so it is called by reflection with a null receiver.
        Method m = PilotInput.class.getDeclaredMethod("status");
        m.setAccessible(true);
        return (PilotStatusPayload) m.invoke(null);
    }

    /** The parts of each assembly show the client holds. */
    @SuppressWarnings("unchecked")
    private static List<List<Set<BlockPos>>> shows() throws ReflectiveOperationException {
        Field f = AssemblyShowClient.class.getDeclaredField("SHOWS");
        f.setAccessible(true);
        List<Object> shows = (List<Object>) f.get(null);
        List<List<Set<BlockPos>>> out = new java.util.ArrayList<>();
        // The show type is not visible here, so parts is looked up on each entry's runtime class.
        for (Object show : shows) {
            Method parts = show.getClass().getDeclaredMethod("parts");
            parts.setAccessible(true);
            out.add((List<Set<BlockPos>>) parts.invoke(show));
        }
        return out;
    }
}
