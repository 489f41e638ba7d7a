/*
 * Drives the Signal Lever, the Cord Anchor and the Pilot Controls through one shared game, much as
 * a player uses them. Each test places blocks at a fresh spot, uses them, and reads back block
 * states, block entities and chat messages. The helpers cover the common moves: click uses a lever
 * with an empty hand a set number of times, sneaking or not; clickTop right-clicks a chosen point
 * on a block's top face; keys packs a gear into a control word. GAME and its player are static and
 * shared, so sneaking is cleared after every test.
 */
package dev.torbevia.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.network.AnchorSpinPayload;
import dev.torbevia.network.WalkerControlPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/** The Signal Lever, the Cord Anchor and the Pilot Controls. */
class LeverAnchorPilotTest {
    /**
     * Static, so every test here works in the same world with the same player. Tests keep apart
     * only by each taking a new Sandbox.spot().
     */
    static final StandIn GAME = Sandbox.game();

    /**
     * Runs after each test, even one that fails mid-click. Without it, a test that left the player
     * sneaking would turn the next test's uses into lowering clicks or menu opens.
     */
    @AfterEach
    void standUp() {
        GAME.player.setShiftKeyDown(false);
    }

    /**
     * Reads the lever's POWER property straight from its block state, which is the value the
     * assertions compare.
     */
    private static int power(BlockPos lever) {
        return GAME.level.getBlockState(lever).getValue(SignalLeverBlock.POWER);
    }

    /**
     * Sets sneak once before the uses and always clears it afterward, so all the uses go one way:
     * sneaking lowers, otherwise each use raises. Every use is with an empty hand on the UP face.
     */
    private static void click(BlockPos lever, int times, boolean sneak) {
        GAME.player.setShiftKeyDown(sneak);
        for (int i = 0; i < times; i++) Sandbox.use(GAME.player, ItemStack.EMPTY, lever, Direction.UP);
        GAME.player.setShiftKeyDown(false);
    }

    private static boolean lit(BlockPos lamp) {
        return GAME.level.getBlockState(lamp).getValue(RedstoneLampBlock.LIT);
    }

    @Test
    void eachUseRaisesTheLeverByOneAndSneakUseLowersIt() {
        // Using the lever item on the support's top face puts the lever in the block above,
        // attached to the floor.
        BlockPos support = Sandbox.spot();
        GAME.level.setBlock(support, Blocks.IRON_BLOCK.defaultBlockState(), 3);
        Sandbox.use(GAME.player, new ItemStack(ModContent.SIGNAL_LEVER_ITEM.get()), support, Direction.UP);
        BlockPos lever = support.above();
        assertEquals(AttachFace.FLOOR, GAME.level.getBlockState(lever).getValue(SignalLeverBlock.FACE));
        // Six raising uses from zero give 6. The checks then cover the block state, the weak
        // signal seen from a side, and the strong signal into the support.
        click(lever, 6, false);
        assertEquals(6, power(lever));
        assertEquals(6, GAME.level.getSignal(lever, Direction.EAST), "weak power on every side");
        assertEquals(6, GAME.level.getDirectSignalTo(support), "strong power into the block it stands on");
        // One sneaking use takes the power from 6 down to 5.
        click(lever, 1, true);
        assertEquals(5, power(lever));
    }

    @Test
    void theLeverStopsAtZeroAndFifteenAndOnlyItsSupportCarriesItOn() {
        BlockPos support = Sandbox.spot();
        BlockPos lever = support.above();
        GAME.level.setBlock(support, Blocks.IRON_BLOCK.defaultBlockState(), 3);
        // The lamp sits beside the support, not beside the lever, so it can only light through the
        // support being strongly powered.
        GAME.level.setBlock(support.east(), Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
        // This block touches the lever's side, to show that only the block the lever stands on
        // gets strong power.
        GAME.level.setBlock(lever.west(), Blocks.IRON_BLOCK.defaultBlockState(), 3);
        GAME.level.setBlock(lever, ModContent.SIGNAL_LEVER.get().defaultBlockState().setValue(SignalLeverBlock.FACE, AttachFace.FLOOR), 3);
        // Two lowering uses from zero must leave the power at zero, not below it.
        click(lever, 2, true);
        assertEquals(0, power(lever));
        // Seventeen raising uses from zero would pass 15, so the power must stop there.
        click(lever, 17, false);
        assertEquals(15, power(lever));
        assertTrue(lit(support.east()), "the support, strongly powered, lights the lamp beside it");
        assertEquals(0, GAME.level.getDirectSignalTo(lever.west()), "a block beside the lever is only weakly powered");
        // Removing the lever must also update its neighbours, so the support loses its strong
        // power and the lamp goes out.
        GAME.level.removeBlock(lever, false);
        assertFalse(lit(support.east()), "a powered lever taken away unpowers its support");
    }

    /**
     * Builds a hit at height block.getY() + 1, the top face, with x and z as fractions across the
     * block. It calls the game mode's useItemOn directly, so the exact click point reaches the
     * item.
     */
    private static void clickTop(ItemStack stack, BlockPos block, double x, double z) {
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(new Vec3(block.getX() + x, block.getY() + 1, block.getZ() + z), Direction.UP, block, false);
        GAME.player.gameMode.useItemOn(GAME.player, GAME.level, stack, InteractionHand.MAIN_HAND, hit);
    }

    @Test
    void anAnchorSitsWhereItWasClickedTurnsWithTheRKeyAndDoesNotCollide() {
        // The floor is the block under the fresh spot, so the anchor lands in the spot itself.
        BlockPos floor = Sandbox.spot().below();
        ItemStack anchors = new ItemStack(ModContent.CORD_ANCHOR_ITEM.get(), 3);
        // A click at x = 0.6, z = 0.5 is just off the centre along one axis; the test expects
        // offsetU 2 and offsetV 0 from it.
        clickTop(anchors, floor, 0.6, 0.5);
        CordAnchorBlockEntity anchor = (CordAnchorBlockEntity) GAME.level.getBlockEntity(floor.above());
        assertEquals(Direction.UP, anchor.getBlockState().getValue(CordAnchorBlock.FACING));
        assertEquals(2, anchor.offsetU());
        assertEquals(0, anchor.offsetV());
        // Saves the block entity and loads the result back into the same object, so the offset
        // checked next is the one read from the saved data.
        anchor.loadWithComponents(anchor.saveWithoutMetadata(GAME.level.registryAccess()), GAME.level.registryAccess());
        assertEquals(2, anchor.offsetU(), "each offset comes back from a save under its own key");
        assertTrue(anchor.getBlockState().getCollisionShape(GAME.level, floor.above()).isEmpty());
        // A tick has to pass before CordLinks can find the anchor by its id.
        GAME.tick();
        assertSame(anchor, CordLinks.anchor(GAME.level, anchor.id()));

        // The spin packet acts on the held anchor stack, taking its spin from 0 to 1. Anchors
        // placed from that stack afterward carry the spin.
        PacketDistributor.sendToServer(new AnchorSpinPayload());
        assertEquals(1, CordAnchorItem.spin(anchors));
        // A click at x = 0.95 lies close to the block's edge.
        clickTop(anchors, floor.east(2), 0.95, 0.5);
        CordAnchorBlockEntity turned = (CordAnchorBlockEntity) GAME.level.getBlockEntity(floor.east(2).above());
        assertEquals(1, turned.spin());
        // The placed anchor's U offset must match what fit returns for the far value 99, so an
        // edge click clamps to the same inside limit.
        int[] inside = CordAnchorBlockEntity.fit(99, 0, 1);
        assertEquals(inside[0], turned.offsetU(), "a click near the edge is pulled in so the anchor stays inside its block");
    }

    /**
     * Sets bit 0 and puts the gear in bits 8 and up. For example, keys(3) = 1 | 3 << 8 = 769.
     */
    private static int keys(int gear) {
        return 1 | gear << 8;
    }

    @Test
    void linkedControlsSteerTheWalkerAndShowItsState() {
        BlockPos at = Sandbox.spot();
        // Builds the demo spider; Rigs.brainNear then finds its assembled core wherever the core
        // now sits.
        DemoWalkers.build(GAME.level, at, Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, at.getY());
        WalkerCoreBlockEntity core = Rigs.brainNear(at);
        GAME.tick();
        ItemStack controls = new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get());
        // Using the controls item on the core links the stack to that walker, so the block placed
        // from it next starts out linked.
        Sandbox.use(GAME.player, controls, core.getBlockPos(), Direction.UP);
        assertEquals("Pilot Controls linked to this walker", GAME.player.messages.get(GAME.player.messages.size() - 1).getString());
        // The controls go on top of the block twelve east and one below the spot, so the station
        // sits at floor.above().
        BlockPos floor = at.offset(12, -1, 0);
        Sandbox.use(GAME.player, controls, floor, Direction.UP);
        PilotControlsBlockEntity station = (PilotControlsBlockEntity) GAME.level.getBlockEntity(floor.above());
        assertEquals(core.walkerId(), station.linkedWalker);
        // Sends keys(3) = 769. The core takes the whole word, gear included, while the station
        // keeps only the low drive bits, so it shows 1.
        PacketDistributor.sendToServer(new WalkerControlPayload(floor.above(), keys(3), (byte) 0, (byte) 0));
        assertEquals(keys(3), core.input);
        assertTrue(station.walkerFound);
        assertTrue(station.walkerPowered);
        assertEquals(DemoWalkers.DEMO_RPM, station.walkerRpm);
        assertEquals(1, station.keys, "only the four drive keys are shown");
    }

    @Test
    void unlinkedOrOutOfReachControlsDriveNothingTheLinkSurvivesBreakingAndSneakUseOpensTheMenu() {
        BlockPos floor = Sandbox.spot().below();
        ItemStack controls = new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get(), 2);
        // Placed from a fresh, unlinked stack, so this station has no walker.
        Sandbox.use(GAME.player, controls, floor, Direction.UP);
        BlockPos pos = floor.above();
        PilotControlsBlockEntity station = (PilotControlsBlockEntity) GAME.level.getBlockEntity(pos);
        // With no link, the key word still reaches the station's display, but walkerFound stays
        // false.
        PacketDistributor.sendToServer(new WalkerControlPayload(pos, keys(1), (byte) 0, (byte) 0));
        assertFalse(station.walkerFound);
        assertEquals(1, station.keys);
        // collectComponents adds no block-entity data while linkedWalker is unset.
        assertNull(station.collectComponents().get(DataComponents.BLOCK_ENTITY_DATA), "an unlinked block adds no data");

        // A random id is set straight on the field. No walker has it, which is enough to test the
        // reach check and whether the link survives a drop.
        java.util.UUID walker = java.util.UUID.randomUUID();
        station.linkedWalker = walker;
        // Twenty blocks east puts the player out of reach, so this packet with keys 0 must leave
        // the earlier 1 in place.
        GAME.player.setPos(pos.getX() + 20, pos.getY(), pos.getZ());
        PacketDistributor.sendToServer(new WalkerControlPayload(pos, 0, (byte) 0, (byte) 0));
        assertEquals(1, station.keys, "a pilot out of reach is ignored");

        // Copies the data the linked station would put into its drop onto a new stack, as breaking
        // the block would.
        ItemStack dropped = new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get());
        dropped.set(DataComponents.BLOCK_ENTITY_DATA, station.collectComponents().get(DataComponents.BLOCK_ENTITY_DATA));
        GAME.level.removeBlock(pos, false);
        // Placing that stack must give the new station the same walker id.
        Sandbox.use(GAME.player, dropped, floor.east(2), Direction.UP);
        assertEquals(walker, ((PilotControlsBlockEntity) GAME.level.getBlockEntity(floor.east(2).above())).linkedWalker);

        // Sneaking with an empty hand on the station opens its menu rather than driving or
        // placing.
        GAME.player.setShiftKeyDown(true);
        Sandbox.use(GAME.player, ItemStack.EMPTY, floor.east(2).above(), Direction.UP);
        assertInstanceOf(PilotControlsMenu.class, GAME.player.containerMenu);
        // Closes the menu so the shared player starts the next test without an open container;
        // standUp clears the sneak.
        GAME.player.closeContainer();
    }
}
