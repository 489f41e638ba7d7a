package dev.torbevia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.content.ControlDeskBlockEntity;
import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.SignalLeverBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.WalkerBrain;

import moth.boxxed.panels.content.modules.SwitchModule;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** The pilot and control payloads, sent as the client sends them, and the claims they refuse. */
class ControlPayloadsTest {
    private final StandIn game = Sandbox.game();
    private final ServerPlayer player = game.player;

    @Test
    void walkerControlDrivesTheLinkedWalkerAndTheControls() {
        Piloted p = piloted();
        int keys = WalkerBrain.KEY_FORWARD | WalkerBrain.KEY_LEFT;
        PacketDistributor.sendToServer(new WalkerControlPayload(p.controls.getBlockPos(), keys, (byte) 127, (byte) -127,
                WalkerControlPayload.limb(2, 5, 7), (byte) 32, WalkerControlPayload.CONTROLS, ""));
        assertEquals(keys, p.core.input);
        assertEquals(WalkerBrain.MAX_LEAN, p.core.leanRollTarget, 1e-9);
        assertEquals(-WalkerBrain.MAX_LEAN, p.core.leanPitchTarget, 1e-9);
        assertEquals(0.25, p.core.mouseTurn, 1e-9);
        assertEquals(2, p.core.manualLimb);
        assertEquals(5, p.core.manualUp);
        assertEquals(7, p.core.manualFwd);
        assertEquals(keys, p.controls.keys);
        assertTrue(p.controls.walkerFound);
        assertEquals((int) p.core.driveSpeed(), p.controls.walkerRpm);
    }

    @Test
    void deskPortAssignsAModuleToAPlace() {
        ControlDeskBlockEntity desk = desk();
        PacketDistributor.sendToServer(new DeskPortPayload(desk.getBlockPos(), "switch", "", 3));
        assertEquals(3, desk.slotOf("switch"));
        assertEquals("Slot 3: switch", desk.portLabel(2).getString());
    }

    @Test
    void signalLeverSetsThePowerAndTheSignal() {
        BlockPos pos = lever();
        PacketDistributor.sendToServer(new SignalLeverPayload(pos, 7));
        assertEquals(7, game.level.getBlockState(pos).getValue(SignalLeverBlock.POWER));
        assertEquals(7, game.level.getBestNeighborSignal(pos.east()));
    }

    @Test
    void walkerControlFromAfarWithoutARemoteOrAsSpectatorIsRefused() {
        Piloted p = piloted();
        BlockPos at = p.controls.getBlockPos();
        player.setPos(at.getX() + 9.5, at.getY(), at.getZ() + 0.5);
        PacketDistributor.sendToServer(new WalkerControlPayload(at, WalkerBrain.KEY_BACK, (byte) 0, (byte) 0));
        // a remote claimed but not held
        PacketDistributor.sendToServer(new WalkerControlPayload(at, WalkerBrain.KEY_BACK, (byte) 0, (byte) 0, 0,
                (byte) 0, WalkerControlPayload.REMOTE, ""));
        player.setPos(at.getX() + 0.5, at.getY(), at.getZ() - 1.5);
        player.setGameMode(GameType.SPECTATOR);
        PacketDistributor.sendToServer(new WalkerControlPayload(at, WalkerBrain.KEY_BACK, (byte) 0, (byte) 0));
        player.setGameMode(GameType.SURVIVAL);
        // a claimed station that is no Pilot Controls block
        PacketDistributor.sendToServer(new WalkerControlPayload(at.east(), WalkerBrain.KEY_BACK, (byte) 0, (byte) 0));
        assertEquals(0, p.core.input);
        assertEquals(0, p.controls.keys);
    }

    @Test
    void deskAndLeverClaimsOnOtherBlocksOrOutOfReachAreRefused() {
        ControlDeskBlockEntity desk = desk();
        BlockPos at = desk.getBlockPos();
        PacketDistributor.sendToServer(new DeskPortPayload(at, "nothing", "", 3));
        // a switch offers no "top" value, and is no joystick to steer an arm
        PacketDistributor.sendToServer(new DeskPortPayload(at, "switch", "top", 3));
        PacketDistributor.sendToServer(new DeskPortPayload(at, "switch", "\u0002arm", 3));
        assertEquals(0, desk.slotOf(ControlDeskBlockEntity.source("switch", "\u0002arm")));
        PacketDistributor.sendToServer(new DeskPortPayload(at.east(), "switch", "", 3));
        player.setPos(at.getX() + 12.5, at.getY(), at.getZ() + 0.5);
        PacketDistributor.sendToServer(new DeskPortPayload(at, "switch", "", 3));
        assertEquals(0, desk.slotOf("switch"));
        // a place beyond the last is the last
        player.setPos(at.getX() + 0.5, at.getY(), at.getZ() - 1.5);
        PacketDistributor.sendToServer(new DeskPortPayload(at, "switch", "", 99));
        assertEquals(desk.slots(), desk.slotOf("switch"));

        BlockPos lever = lever();
        player.setPos(lever.getX() + 10.5, lever.getY(), lever.getZ() + 0.5);
        PacketDistributor.sendToServer(new SignalLeverPayload(lever, 7));
        player.setPos(lever.getX() + 0.5, lever.getY(), lever.getZ() - 1.5);
        player.setGameMode(GameType.SPECTATOR);
        PacketDistributor.sendToServer(new SignalLeverPayload(lever, 7));
        player.setGameMode(GameType.SURVIVAL);
        assertEquals(0, game.level.getBlockState(lever).getValue(SignalLeverBlock.POWER));
        PacketDistributor.sendToServer(new SignalLeverPayload(at, 7));
        assertEquals(ModContent.CONTROL_DESK.get(), game.level.getBlockState(at).getBlock());
    }

    private record Piloted(WalkerCoreBlockEntity core, PilotControlsBlockEntity controls) {}

    /**
     * The demo spider, with Pilot Controls linked to its core (by a click on the core with them) placed
     * beside it; then assembled and ticked once. The player stands at the controls with empty hands.
     */
    private Piloted piloted() {
        BlockPos spot = Sandbox.spot();
        BlockPos at = DemoWalkers.place(game.level, spot, Direction.NORTH, DemoWalkers.Type.BUILT_SPIDER, spot.getY());
        ItemStack item = new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get());
        Sandbox.use(player, item, at, Direction.UP);
        BlockPos controls = spot.south(12);
        Sandbox.use(player, item, controls.below(), Direction.UP);
        UUID id = WalkerCoreBlockEntity.at(game.level, at).walkerId();
        BuiltLegAssembler.assemble(game.level, at);
        game.tick();
        player.getInventory().clearContent();
        player.setPos(controls.getX() + 0.5, controls.getY(), controls.getZ() - 1.5);
        WalkerCoreBlockEntity core = WalkerCoreBlockEntity.linked(game.server, id);
        assertNotNull(core);
        return new Piloted(core, (PilotControlsBlockEntity) game.level.getBlockEntity(controls));
    }

    /** A control desk holding a switch module named "switch", the player beside it. */
    private ControlDeskBlockEntity desk() {
        BlockPos pos = Sandbox.spot();
        game.level.setBlock(pos, ModContent.CONTROL_DESK.get().defaultBlockState(), 3);
        ControlDeskBlockEntity desk = (ControlDeskBlockEntity) game.level.getBlockEntity(pos);
        assertTrue(desk.tryAddModule("switch", new SwitchModule(0, 0)));
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() - 1.5);
        return desk;
    }

    /** A signal lever on the floor, placed as the demo places it, the player beside it. */
    private BlockPos lever() {
        BlockPos pos = Sandbox.spot();
        game.level.setBlock(pos, ModContent.SIGNAL_LEVER.get().defaultBlockState()
                .setValue(SignalLeverBlock.FACE, AttachFace.FLOOR).setValue(SignalLeverBlock.FACING, Direction.NORTH), 3);
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() - 1.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return pos;
    }
}
