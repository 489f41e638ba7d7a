/*
 * Drives connector walkers through each redstone path: a redstone block or Signal Levers at the
 * Connector's faces, and Control Boards that merge plunger or desk signals over cords. It also
 * covers Control Desks built from Dashpanels switch modules and Redstone Plungers that repeat a
 * signal down a cord. Each test reads the steered walker's input bit mask and its analogDrive or
 * analogTurn after one or a few ticks. The bit constants and gear() mirror that mask, with
 * direction bits low and the gear number shifted into bit 8 and up. Helpers place blocks straight
 * into the shared world and break them as the test player.
 */
package dev.torbevia.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.demo.StandaloneWalkers;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlock;
import moth.boxxed.panels.index.PanelModules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.DirectionalPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** A connector walker driven by redstone, the Control Board, the Control Desk and the Redstone Plunger. */
class ConnectorTest {
    static final StandIn GAME = Sandbox.game();
    /**
     * Input bits as the connector writes them to the walker. They must match those bits exactly,
     * or every mask comparison below fails.
     */
    static final int FORWARD = 1, BACK = 2, LEFT = 4, RIGHT = 8, HIGHER = 0x10, JUMP = 0x40, SIDEWAYS = 0x40000;

    private static int gear(int g) {
        // The gear number sits from bit 8 up; for example, gear(2) is 0x200.
        return g << 8;
    }

    private static BlockEntity place(BlockPos at, BlockState state) {
        // Flag 3; the block entity now at that position is returned, or null if there is none.
        GAME.level.setBlock(at, state, 3);
        return GAME.level.getBlockEntity(at);
    }

    /** A Signal Lever lying on the floor at {@code at}, set to {@code power}. */
    private static void lever(BlockPos at, int power) {
        BlockState state = GAME.level.getBlockState(at);
        // Places a floor lever only when none is there, so a second call just changes the power of
        // the existing one.
        if (!(state.getBlock() instanceof SignalLeverBlock)) {
            state = ModContent.SIGNAL_LEVER.get().defaultBlockState().setValue(SignalLeverBlock.FACE, AttachFace.FLOOR);
            GAME.level.setBlock(at, state, 3);
        }
        ((SignalLeverBlock) state.getBlock()).setPower(state, GAME.level, at, power, GAME.player);
    }

    /** A Redstone Plunger on the floor with a Signal Lever at {@code power} beside it. */
    private static RedstonePlungerBlockEntity plunger(BlockPos at, int power) {
        RedstonePlungerBlockEntity be = (RedstonePlungerBlockEntity) place(at, ModContent.REDSTONE_PLUNGER.get().defaultBlockState());
        // The lever one block east feeds the plunger its input.
        lever(at.east(), power);
        return be;
    }

    private static ControlBoardBlockEntity board(BlockPos at) {
        return (ControlBoardBlockEntity) place(at, ModContent.CONTROL_BOARD.get().defaultBlockState());
    }

    private static void breakAs(BlockPos pos) {
        // Runs the player-break path with willHarvest true and skips the mining, so drops and cord
        // cutting happen at once.
        GAME.level.getBlockState(pos).onDestroyedByPlayer(GAME.level, pos, GAME.player, true, GAME.level.getFluidState(pos));
    }

    @Test
    void aRedstoneBlockAtTheConnectorsFrontWalksTheWalkerInTheTopRedstoneGear() {
        BlockPos spot = Rigs.clickedSpider(StandaloneWalkers.Core.CONNECTOR_WITH_ALLAY, false);
        ConnectorBlockEntity hub = Rigs.connectorNear(spot);
        WalkerCoreBlockEntity walker = hub.steered();
        assertNotNull(walker);
        // A redstone block is full strength, which selects REDSTONE_TOP_GEAR at full drive 1.0
        // after 2 ticks.
        GAME.level.setBlock(hub.getBlockPos().relative(hub.facing()), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Sandbox.ticks(GAME, 2);
        assertEquals(FORWARD | gear(ConnectorBlockEntity.REDSTONE_TOP_GEAR), walker.input);
        assertEquals(1.0, walker.analogDrive);
    }

    @Test
    void signalStrengthPicksTheLowestGearThatReachesItAndDrivesAShareOfIt() {
        // With the flag true, the spider carries Signal Levers, one of them at the hub's south
        // face.
        BlockPos spot = Rigs.clickedSpider(StandaloneWalkers.Core.CONNECTOR_WITH_ALLAY, true);
        ConnectorBlockEntity hub = Rigs.connectorNear(spot);
        WalkerCoreBlockEntity walker = hub.steered();
        BlockPos front = hub.getBlockPos().relative(Direction.SOUTH);
        assertTrue(GAME.level.getBlockState(front).getBlock() instanceof SignalLeverBlock, "the spider's levers ride along");
        // Strength 6 picks gear 1 and drives 6/15 of 2.2, about 0.88.
        lever(front, 6);
        GAME.tick();
        assertEquals(FORWARD | gear(1), walker.input);
        assertEquals(6 / 15.0 * 2.2, walker.analogDrive, 1e-9);
        // Strength 2 drops to gear 0 and drives 2/15 times 2.2 divided by 0.5, about 0.59.
        lever(front, 2);
        GAME.tick();
        assertEquals(FORWARD | gear(0), walker.input);
        assertEquals(2 / 15.0 * 2.2 / 0.5, walker.analogDrive, 1e-9);
        lever(front, 15);
        // A reverse lever of 10 on the north face is subtracted: 15 minus 10 is 5, which gives
        // gear 1 and drive 5/15 times 2.2, about 0.73.
        lever(hub.getBlockPos().relative(Direction.NORTH), 10);
        GAME.tick();
        assertEquals(FORWARD | gear(1), walker.input, "reverse 10 takes 10 off forward 15");
        assertEquals(5 / 15.0 * 2.2, walker.analogDrive, 1e-9);
    }

    @Test
    void sideSignalsTurnOrStrafeOppositesCancelBelowJumpsAndAllOffSendsOneLastStop() {
        BlockPos spot = Rigs.clickedSpider(StandaloneWalkers.Core.CONNECTOR_WITH_ALLAY, true);
        ConnectorBlockEntity hub = Rigs.connectorNear(spot);
        WalkerCoreBlockEntity walker = hub.steered();
        BlockPos at = hub.getBlockPos();
        // The hub faces south, so its left is east and its right is west.
        BlockPos front = at.relative(Direction.SOUTH), left = at.east(), right = at.west();
        lever(front, 15);
        // Forward 15 with left 9 turns in gear 2, and analogTurn is 9/15, which is 0.6.
        lever(left, 9);
        GAME.tick();
        assertEquals(FORWARD | LEFT | gear(2), walker.input, "left while walking turns");
        assertEquals(0.6, walker.analogTurn, 1e-9);
        // With forward off, left alone adds SIDEWAYS, so the walker strafes instead of turning.
        lever(front, 0);
        GAME.tick();
        assertEquals(LEFT | SIDEWAYS | gear(2), walker.input, "left alone walks sideways");
        // Equal left and right cancel each other to no input at all.
        lever(right, 9);
        GAME.tick();
        assertEquals(0, walker.input, "left and right cancel");
        // A redstone block under the hub gives a jump; with left and right still cancelling, only
        // JUMP is set.
        GAME.level.setBlock(at.below(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        GAME.tick();
        assertEquals(JUMP, walker.input);
        GAME.level.setBlock(at.below(), Blocks.IRON_BLOCK.defaultBlockState(), 3);
        lever(left, 0);
        lever(right, 0);
        GAME.tick();
        // With everything off, one stop tick writes input 0 and stamps lastInputTime. The next 3
        // ticks leave the stamp unchanged because nothing more is sent.
        long stopped = walker.lastInputTime;
        assertEquals(0, walker.input);
        Sandbox.ticks(GAME, 3);
        assertEquals(stopped, walker.lastInputTime, "with every input off the connector leaves the walker alone");
    }

    @Test
    void aControlBoardPassesAPlungersSignalToTheConnector() {
        BlockPos spot = Rigs.clickedSpider(StandaloneWalkers.Core.CONNECTOR_WITH_ALLAY, false);
        ConnectorBlockEntity hub = Rigs.connectorNear(spot);
        ControlBoardBlockEntity board = board(spot.offset(12, 0, 0));
        // The board's INPUT port goes to hub port 11. A board port for a key is 1 plus that key's
        // index, so the plunger feeds FORWARD.
        CordLinks.connect(board, ControlBoardBlockEntity.INPUT, hub, 11);
        CordLinks.connect(board, 1 + ControlBoardBlockEntity.FORWARD, plunger(spot.offset(12, 0, 3), 15), 0);
        Sandbox.ticks(GAME, 3);
        // A full-strength plunger gives forward in gear 2 after 3 ticks.
        assertEquals(FORWARD | gear(2), hub.steered().input);
    }

    @Test
    void boardsCombineByTheStrongestControlCrabAndHeightKeysPassAndBreakingABoardCutsItsCords() {
        BlockPos spot = Rigs.clickedSpider(StandaloneWalkers.Core.CONNECTOR_WITH_ALLAY, false);
        ConnectorBlockEntity hub = Rigs.connectorNear(spot);
        WalkerCoreBlockEntity walker = hub.steered();
        BlockPos a = spot.offset(12, 0, 0), b = spot.offset(-12, 0, 0);
        ControlBoardBlockEntity one = board(a), two = board(b);
        // Two boards on hub ports 10 and 11, with forward plungers at 5 and 9. The stronger 9
        // wins, giving drive 9/15, which is 0.6, not 14/15.
        CordLinks.connect(one, 0, hub, 10);
        CordLinks.connect(two, 0, hub, 11);
        CordLinks.connect(one, 1 + ControlBoardBlockEntity.FORWARD, plunger(a.south(2), 5), 0);
        CordLinks.connect(two, 1 + ControlBoardBlockEntity.FORWARD, plunger(b.south(2), 9), 0);
        Sandbox.ticks(GAME, 3);
        assertEquals(FORWARD | gear(2), walker.input);
        assertEquals(9 / 15.0, walker.analogDrive, 1e-9, "the stronger board wins; they do not add up");
        // Left, crab and higher plungers at 15 on board one combine with forward; crab adds
        // SIDEWAYS to the mask.
        CordLinks.connect(one, 1 + ControlBoardBlockEntity.LEFT, plunger(a.south(4), 15), 0);
        CordLinks.connect(one, 1 + ControlBoardBlockEntity.CRAB, plunger(a.south(6), 15), 0);
        CordLinks.connect(one, 1 + ControlBoardBlockEntity.HIGHER, plunger(a.south(8), 15), 0);
        Sandbox.ticks(GAME, 3);
        assertEquals(FORWARD | LEFT | SIDEWAYS | HIGHER | gear(2), walker.input);
        // Breaking board two clears the hub's cord on port 11 at once.
        breakAs(b);
        assertNull(hub.cord(11));
    }

    private static ControlDeskBlockEntity desk(BlockPos at) {
        // Placed through the block's own placement logic, facing south, so it can join a
        // neighbouring desk.
        BlockState state = ModContent.CONTROL_DESK.get().getStateForPlacement(
                new DirectionalPlaceContext(GAME.level, at, Direction.SOUTH, ItemStack.EMPTY, Direction.UP));
        return (ControlDeskBlockEntity) place(at, state);
    }

    /** A switch module, turned on, put on the desk under {@code name}. */
    private static void switchOn(ControlDeskBlockEntity desk, String name) {
        // A new switch module loaded with state true, so it reads on without a player flipping it.
        Module module = PanelModules.SWITCH.get().create(4, 4);
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("state", true);
        module.loadData(tag, GAME.level.registryAccess());
        assertTrue(desk.tryAddModule(name, module));
    }

    @Test
    void aSwitchOnAControlDeskWalksTheWalkerThroughABoard() {
        BlockPos spot = Rigs.clickedSpider(StandaloneWalkers.Core.CONNECTOR_WITH_ALLAY, false);
        ConnectorBlockEntity hub = Rigs.connectorNear(spot);
        ControlBoardBlockEntity board = board(spot.offset(12, 0, 0));
        ControlDeskBlockEntity desk = desk(spot.offset(12, 0, 3));
        switchOn(desk, "lever");
        // Routes the switch to desk port 2, which then reads 15 and feeds the board's forward
        // port.
        desk.assign(ControlDeskBlockEntity.source("lever", null), 2);
        CordLinks.connect(board, 0, hub, 11);
        CordLinks.connect(board, 1 + ControlBoardBlockEntity.FORWARD, desk, 2);
        Sandbox.ticks(GAME, 3);
        assertEquals(15, desk.portValue(2));
        assertEquals(FORWARD | gear(2), hub.steered().input);
    }

    @Test
    void desksSideBySideNumberTheirSlotsOnAndKeepTheirCordsWhenBrokenWithAModuleInHand() {
        BlockPos at = Sandbox.spot();
        ControlDeskBlockEntity left = desk(at), right = desk(at.west());
        // The second desk to the west joins the first: the shapes become LEFT and RIGHT, the left
        // reports 16 slots, and the right's first numbered port is slot 9, so numbering runs on
        // from the left.
        assertEquals(AbstractPanelBlock.Shape.LEFT, left.getBlockState().getValue(AbstractPanelBlock.SHAPE));
        assertEquals(AbstractPanelBlock.Shape.RIGHT, right.getBlockState().getValue(AbstractPanelBlock.SHAPE));
        assertEquals(16, left.slots());
        assertEquals(9, right.slot(right.numbered().get(0)));
        switchOn(right, "lever");
        // The right desk's switch is assigned to slot 3, and its 15 appears on the left desk's
        // third numbered port, because slots 1 to 8 lie there.
        right.assignSlot(ControlDeskBlockEntity.source("lever", null), 3);
        assertEquals(15, left.portValue(left.numbered().get(2)), "slot 3 lies on the left desk");
        assertEquals(3, right.slotOf(ControlDeskBlockEntity.source("lever", null)));
        RedstonePlungerBlockEntity socket = plunger(at.south(3), 0);
        CordLinks.connect(left, left.numbered().get(2), socket, 0);
        Sandbox.ticks(GAME, 2);
        // A plunger corded to that slot gives out the slot's 15.
        assertEquals(15, GAME.level.getBlockState(at.south(3)).getValue(RedstonePlungerBlock.POWER), "a plunger gives out the desk slot");
        // Breaking with a switch module in hand edits the panel and keeps the plunger's cord.
        // Breaking empty-handed after reconnecting cuts it.
        GAME.player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(PanelModules.SWITCH.get().getItem()));
        breakAs(at);
        assertNotNull(socket.cords().cord(0), "editing the panel keeps the cords");
        ControlDeskBlockEntity again = desk(at);
        CordLinks.connect(again, again.numbered().get(2), socket, 0);
        GAME.player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        breakAs(at);
        assertNull(socket.cords().cord(0));
    }

    @Test
    void aPlungerRepeatsTheSignalAtTheOtherEndOfItsCord() {
        BlockPos at = Sandbox.spot();
        BlockPos lamp = at.west(6);
        RedstonePlungerBlockEntity a = (RedstonePlungerBlockEntity) place(at, ModContent.REDSTONE_PLUNGER.get().defaultBlockState());
        GAME.level.setBlock(lamp, Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
        RedstonePlungerBlockEntity b = (RedstonePlungerBlockEntity) place(lamp.above(), ModContent.REDSTONE_PLUNGER.get().defaultBlockState());
        // Two plungers corded end to end. A redstone block beside the first carries 15 to the
        // second, which lights the lamp below it.
        CordLinks.connect(a, 0, b, 0);
        Sandbox.ticks(GAME, 3);
        assertFalse(GAME.level.getBlockState(lamp).getValue(RedstoneLampBlock.LIT));
        GAME.level.setBlock(at.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Sandbox.ticks(GAME, 3);
        assertEquals(15, GAME.level.getBlockState(lamp.above()).getValue(RedstonePlungerBlock.POWER));
        assertTrue(GAME.level.getBlockState(lamp).getValue(RedstoneLampBlock.LIT));
    }

    @Test
    void aPlungersOwnOutputDoesNotHoldItOnAndBreakingOneCutsTheCord() {
        BlockPos at = Sandbox.spot();
        GAME.level.setBlock(at, Blocks.IRON_BLOCK.defaultBlockState(), 3);
        GAME.level.setBlock(at.east(4), Blocks.IRON_BLOCK.defaultBlockState(), 3);
        RedstonePlungerBlockEntity a = (RedstonePlungerBlockEntity) place(at.above(), ModContent.REDSTONE_PLUNGER.get().defaultBlockState());
        RedstonePlungerBlockEntity b = (RedstonePlungerBlockEntity) place(at.east(4).above(), ModContent.REDSTONE_PLUNGER.get().defaultBlockState());
        CordLinks.connect(a, 0, b, 0);
        // A lever of 12 west of a reaches b as 12, while a stays at 0, so b's strong power into
        // its block does not feed back as a's input.
        lever(at.above().west(), 12);
        Sandbox.ticks(GAME, 3);
        assertEquals(12, b.getBlockState().getValue(RedstonePlungerBlock.POWER));
        assertEquals(0, a.getBlockState().getValue(RedstonePlungerBlock.POWER), "b's strong power into its block is not b's input");
        // With the lever at 0, b drops to 0; nothing latches the signal on.
        lever(at.above().west(), 0);
        Sandbox.ticks(GAME, 3);
        assertEquals(0, b.getBlockState().getValue(RedstonePlungerBlock.POWER));
        lever(at.above().west(), 7);
        Sandbox.ticks(GAME, 3);
        // Breaking a while it carries 7 cuts the cord, and b falls back to 0.
        breakAs(at.above());
        Sandbox.ticks(GAME, 2);
        assertNull(b.cords().cord(0));
        assertEquals(0, b.getBlockState().getValue(RedstonePlungerBlock.POWER));
    }
}
