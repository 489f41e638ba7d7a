/*
 * Drives piloting from the client. A spider walker is built and assembled on the server, and the
 * client player takes it over through Pilot Controls or a linked remote. Each ClientView.tick then
 * lets PilotInput read key, mouse and screen state and send a control payload, whose bits the
 * tests read from the server core's input, latchedInput and manual limb fields. Key state lives in
 * the shared MC.options. letGo therefore releases the walk key, holds sneak for one tick so any
 * piloting ends, and restores REMEMBER_WALK_KEYS before the next test.
 */
package dev.torbevia.client;

import static dev.torbevia.client.ClientView.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.WalkersClientConfig;
import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.StandaloneWalkers;
import dev.torbevia.walker.WalkerBrain;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/** Piloting from the client, through the mod's key handling and its control payload. */
class PilotInputTest {
    static final StandIn game = Sandbox.client();
    /**
     * Gear 1 in the packed input. Every expected value while piloting includes it until the wheel
     * changes gear.
     */
    static final int GEAR = 1 << WalkerBrain.GEAR_SHIFT;

    @AfterEach
    void letGo() {
        // Walk is released first, so the sneak tick that leaves piloting latches nothing from this
        // test.
        MC.options.keyUp.setDown(false);
        MC.options.keyShift.setDown(true);
        ClientView.tick();
        MC.options.keyShift.setDown(false);
        WalkersClientConfig.REMEMBER_WALK_KEYS.set(true);
    }

    /** A spider 12 blocks north of a fresh spot, ticked once so it is known by its id. */
    static WalkerCoreBlockEntity walker(BlockPos spot) {
        StandaloneWalkers.buildSpider(game.level, spot.relative(Direction.NORTH, 12), Direction.NORTH);
        game.tick();
        // ClientView.core needs the core assembled, which the single server tick after building
        // gives.
        return ClientView.core(game, spot.relative(Direction.NORTH, 12));
    }

    /** Pilot Controls at the spot, linked to the walker, on both sides; the pilot stands beside them. */
    static BlockPos controls(BlockPos spot, WalkerCoreBlockEntity core) {
        BlockState state = ModContent.PILOT_CONTROLS.get().defaultBlockState().setValue(SimpleFacingBlock.FACING, Direction.NORTH);
        game.level.setBlock(spot, state, 3);
        ((PilotControlsBlockEntity) game.level.getBlockEntity(spot)).linkedWalker = core.walkerId();
        ClientView.stand(game, Vec3.atBottomCenterOf(spot.south(2)));
        ClientView.copy(game, spot, 0);
        ClientView.aim(spot, Direction.SOUTH);
        // the client's click on the block, as the game dispatches it
        state.useWithoutItem(MC.level, MC.player, (net.minecraft.world.phys.BlockHitResult) MC.hitResult);
        return spot;
    }

    @Test
    void aHeldWalkKeyReachesTheCoreEachTickAndLatchesOnLeaving() {
        BlockPos spot = Sandbox.spot();
        WalkerCoreBlockEntity core = walker(spot);
        controls(spot, core);
        MC.options.keyUp.setDown(true);
        // RAISE is held for one tick only, so it appears in this input and is gone from the next.
        PilotInput.RAISE.setDown(true);
        ClientView.tick();
        PilotInput.RAISE.setDown(false);
        // keyUp gives KEY_FORWARD and RAISE gives KEY_UP, each ORed over gear 1.
        assertEquals(WalkerBrain.KEY_FORWARD | WalkerBrain.KEY_UP | GEAR, core.input);
        assertEquals(1, ((PilotControlsBlockEntity) game.level.getBlockEntity(spot)).keys);

        // sneaking leaves; with rememberWalkKeys the walk key stays latched
        MC.options.keyShift.setDown(true);
        ClientView.tick();
        // On the leaving tick RAISE is already up. Only forward and gear are sent, and the same
        // bits are kept as latchedInput.
        assertEquals(WalkerBrain.KEY_FORWARD | GEAR, core.input);
        assertEquals(WalkerBrain.KEY_FORWARD | GEAR, core.latchedInput);
        MC.options.keyShift.setDown(false);
        // input is cleared by hand. Once piloting has ended, no later tick writes it again, so it
        // stays 0.
        core.input = 0;
        ClientView.tick();
        assertEquals(0, core.input, "no longer piloting");
    }

    @Test
    void withoutRememberWalkKeysLeavingStopsTheWalker() {
        BlockPos spot = Sandbox.spot();
        WalkerCoreBlockEntity core = walker(spot);
        controls(spot, core);
        WalkersClientConfig.REMEMBER_WALK_KEYS.set(false);
        MC.options.keyUp.setDown(true);
        ClientView.tick();
        MC.options.keyShift.setDown(true);
        ClientView.tick();
        // Without REMEMBER_WALK_KEYS the leaving tick sends only the gear and latches nothing, so
        // the walker stops.
        assertEquals(GEAR, core.input);
        assertEquals(0, core.latchedInput);
    }

    @Test
    void theWheelShiftsGearAScreenStandsTheWalkerAHotbarKeyMovesALimbAndLeavingReachEnds() {
        BlockPos spot = Sandbox.spot();
        WalkerCoreBlockEntity core = walker(spot);
        // Use is already held during the click that mans the controls. The next tick must not read
        // that hold as the walker's use key.
        MC.options.keyUse.setDown(true); // the click that mans the controls
        controls(spot, core);
        // The cursor starts at 100,100, the reference point for the mouse moves later.
        MC.mouseHandler.setPos(100, 100);
        ClientView.tick();
        assertEquals(GEAR, core.input, "that click is no use key");
        MC.options.keyUse.setDown(false);
        // Releasing use for a tick makes the next press a fresh one that does count.
        ClientView.tick();
        MC.options.keyUse.setDown(true);
        var wheel = new InputEvent.MouseScrollingEvent(1);
        // While piloting, the wheel event is cancelled so the hotbar stays put. Scrolling up by 1
        // moves gear 1 to gear 2.
        NeoForge.EVENT_BUS.post(wheel);
        assertTrue(wheel.isCanceled());
        ClientView.tick();
        MC.options.keyUse.setDown(false);
        assertEquals(WalkerBrain.KEY_USE | 2 << WalkerBrain.GEAR_SHIFT, core.input);

        MC.options.keyUp.setDown(true);
        // While any screen is open, ticks send only the gear, even with keyUp held.
        MC.screen = new ConfigurationScreen(game.container, null);
        MC.mouseHandler.setPos(300, 250); // the cursor moves freely over the screen
        ClientView.tick();
        assertEquals(2 << WalkerBrain.GEAR_SHIFT, core.input, "chat open: the walker stands");
        MC.screen = null;
        MC.mouseHandler.setPos(100, 100); // closing it recentres the cursor

        MC.options.keyHotbarSlots[2].setDown(true);
        ClientView.tick();
        // Hotbar key index 2 picks limb 3. The jump from 300,250 back to 100,100 leaves manualUp
        // and manualFwd at 0.
        assertEquals(List.of(3, 0, 0), List.of(core.manualLimb, core.manualUp, core.manualFwd), "the recentring moves no limb");
        // Moving 5 px right and 7 px up from 100,100 gives manualFwd 5 and manualUp 7. A falling
        // screen y counts as raising the limb.
        MC.mouseHandler.setPos(105, 93);
        ClientView.tick();
        MC.options.keyHotbarSlots[2].setDown(false);
        assertEquals(List.of(3, 7, 5), List.of(core.manualLimb, core.manualUp, core.manualFwd));

        // Scrolling down takes the gear back from 2 to 1.
        NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(-1));
        // Nine blocks south of the controls is out of reach, and the next tick ends piloting.
        ClientView.stand(game, Vec3.atBottomCenterOf(spot.south(9)));
        ClientView.tick();
        core.input = 0;
        ClientView.tick();
        assertEquals(0, core.input, "out of reach: no longer piloting");
        wheel = new InputEvent.MouseScrollingEvent(1);
        NeoForge.EVENT_BUS.post(wheel);
        assertFalse(wheel.isCanceled(), "the wheel is the hotbar's again");
    }

    @Test
    void aLinkedRemoteInHandPilotsItsWalker() {
        BlockPos spot = Sandbox.spot();
        WalkerCoreBlockEntity core = walker(spot);
        ItemStack remote = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        // Using the remote on the core links the server's stack. The client hand gets a copy so
        // the link data is the same on both sides.
        Sandbox.use(game.player, remote, core.getBlockPos(), Direction.UP); // links it
        ClientView.stand(game, Vec3.atBottomCenterOf(spot));
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, remote.copy());
        // Using the linked remote on the client starts piloting without any controls block.
        remote.getItem().use(MC.level, MC.player, InteractionHand.MAIN_HAND);
        MC.options.keyUp.setDown(true);
        ClientView.tick();
        assertEquals(WalkerBrain.KEY_FORWARD | GEAR, core.input);
    }
}
