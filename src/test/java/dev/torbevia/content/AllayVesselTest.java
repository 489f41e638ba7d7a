/*
 * Checks the Allay Vessel: catching a leashed allay, feeding it amethyst shards, releasing it,
 * keeping it when the block breaks, and recharging from music. It also covers spending power while
 * walking, feeding a Connector over the big cord, and the WalkersConfig.ALLAY_POWER switch. Tests
 * share one world from Sandbox.game() and build at fresh spots. reset runs after each test and
 * restores the shift key, game mode and config, since tests change all three. Power is a whole
 * number, kept on the vessel and, for a released allay, in its persistent data under POWER_KEY.
 */
package dev.torbevia.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.WalkersConfig;
import dev.torbevia.demo.StandaloneWalkers;
import dev.torbevia.network.WalkerControlPayload;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.WalkerBrain;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/** Allay Vessel interactions, its power, the big cord to a connector and the allayPower setting. */
class AllayVesselTest {
    /**
     * Static, so every test works in the same world; builds go at fresh spots to stay apart.
     */
    static final StandIn GAME = Sandbox.game();

    @AfterEach
    void reset() {
        GAME.player.setShiftKeyDown(false);
        GAME.player.setGameMode(GameType.SURVIVAL);
        WalkersConfig.ALLAY_POWER.set(true);
    }

    private static String lastMessage() {
        // The newest chat message the player received; this throws if none was sent.
        return GAME.player.messages.get(GAME.player.messages.size() - 1).getString();
    }

    private static AllayVesselBlockEntity emptyVessel(BlockPos at) {
        // Facing south; the block entity is read back straight after placing.
        GAME.level.setBlock(at, ModContent.ALLAY_VESSEL.get().defaultBlockState()
                .setValue(SimpleFacingBlock.FACING, Direction.SOUTH), 3);
        return (AllayVesselBlockEntity) GAME.level.getBlockEntity(at);
    }

    private static Allay leashedAllay(BlockPos at, int power) {
        Allay allay = EntityType.ALLAY.create(GAME.level);
        allay.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        // Power is seeded in the allay's persistent data under POWER_KEY; the capture test shows
        // this amount moving into the vessel.
        allay.getPersistentData().putInt(AllayVesselBlockEntity.POWER_KEY, power);
        GAME.level.addFreshEntity(allay);
        // Leashed to the test player before the empty-hand use on the vessel.
        allay.setLeashedTo(GAME.player, true);
        return allay;
    }

    private static net.minecraft.nbt.CompoundTag allayTag() {
        // Saved entity data naming only the allay type, enough for setAllay to hold an allay
        // without a live entity.
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("id", "minecraft:allay");
        return tag;
    }

    private static List<Allay> allaysAt(BlockPos at) {
        // Living allays within 2 blocks of the block's box, used to find one the vessel let out.
        return GAME.level.getEntitiesOfClass(Allay.class, new AABB(at).inflate(2), Allay::isAlive);
    }

    @Test
    void aLeashedAllayIsCaughtFedWithAShardAndLetOutWithItsPower() {
        BlockPos at = Sandbox.spot();
        AllayVesselBlockEntity vessel = emptyVessel(at);
        Allay allay = leashedAllay(at.above(), 3000);
        // An empty-hand use takes in the leashed allay: the entity is removed and its 3000 power
        // moves into the vessel.
        Sandbox.use(GAME.player, ItemStack.EMPTY, at, Direction.UP);
        assertTrue(vessel.hasAllay());
        assertTrue(allay.isRemoved());
        assertEquals(3000, vessel.power());
        ItemStack shards = new ItemStack(Items.AMETHYST_SHARD, 2);
        // One of the two shards is used and adds SHARD_POWER. 3000 plus SHARD_POWER comes to 5400,
        // the figure later checked on the released allay, and it is reported as 45%.
        Sandbox.use(GAME.player, shards, at, Direction.UP);
        assertEquals(3000 + AllayVesselBlockEntity.SHARD_POWER, vessel.power());
        assertEquals(1, shards.getCount());
        assertEquals("Allay power 45%", lastMessage());
        GAME.player.setShiftKeyDown(true);
        // Shift with an empty hand releases the allay. Exactly one appears nearby carrying 5400
        // power, and it is then discarded so later tests do not find it.
        Sandbox.use(GAME.player, ItemStack.EMPTY, at, Direction.UP);
        assertFalse(vessel.hasAllay());
        List<Allay> out = allaysAt(at);
        assertEquals(1, out.size());
        assertEquals(5400, AllayVesselBlockEntity.powerOf(out.get(0)));
        out.get(0).discard();
    }

    @Test
    void onlyAnAllayWithinReachIsCaughtAShardNeedsAnAllayAndBreakingKeepsTheAllay() {
        BlockPos at = Sandbox.spot();
        AllayVesselBlockEntity vessel = emptyVessel(at);
        // Leashed 20 blocks east, out of reach, so the use below catches nothing.
        Allay far = leashedAllay(at.above().east(20), 3000);
        ItemStack shard = new ItemStack(Items.AMETHYST_SHARD);
        // With no allay inside, the shard is not used up and no power is added.
        Sandbox.use(GAME.player, shard, at, Direction.UP);
        assertFalse(vessel.hasAllay());
        assertEquals(1, shard.getCount());
        assertEquals(0, vessel.power());
        far.discard();
        // Fills the vessel directly with 7000 power, without a capture.
        vessel.setAllay(allayTag(), 7000);
        // Breaking in survival drops exactly one filled vessel item whose block entity data stores
        // Power 7000, and lets no allay out.
        GAME.level.getBlockState(at).onDestroyedByPlayer(GAME.level, at, GAME.player, true, GAME.level.getFluidState(at));
        List<ItemEntity> drops = GAME.level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(1));
        assertEquals(1, drops.size());
        ItemStack filled = drops.get(0).getItem();
        assertTrue(filled.is(ModContent.ALLAY_VESSEL_ITEM.get()));
        assertEquals(7000, filled.get(DataComponents.BLOCK_ENTITY_DATA).copyTag().getInt("Power"));
        assertTrue(allaysAt(at).isEmpty());

        AllayVesselBlockEntity other = emptyVessel(at.east(3));
        other.setAllay(allayTag(), 800);
        // In creative the same kind of break releases the allay instead, with its 800 power.
        GAME.player.setGameMode(GameType.CREATIVE);
        GAME.level.getBlockState(at.east(3)).onDestroyedByPlayer(GAME.level, at.east(3), GAME.player, true, GAME.level.getFluidState(at.east(3)));
        List<Allay> released = allaysAt(at.east(3));
        assertEquals(1, released.size(), "breaking in creative lets the allay out");
        assertEquals(800, AllayVesselBlockEntity.powerOf(released.get(0)));
        released.get(0).discard();
    }

    @Test
    void musicNearbyRechargesTheVesselWhichRestsWhileListening() {
        BlockPos at = Sandbox.spot();
        StandaloneWalkers.allayVessel(GAME.level, at, Direction.SOUTH);
        AllayVesselBlockEntity vessel = (AllayVesselBlockEntity) GAME.level.getBlockEntity(at);
        // Sets power to 6000 and keeps the same allay data.
        vessel.setAllay(vessel.allay(), 6000);
        // A playing jukebox 7 blocks east is not heard after 41 ticks, and power stays at 6000.
        BlockPos tooFar = jukebox(at.east(7));
        Sandbox.ticks(GAME, 41);
        assertFalse(vessel.listening(), "a jukebox 7 blocks off is not heard");
        assertEquals(6000, vessel.power());
        // 5 west and 3 up is heard. The vessel records this jukebox as its music source and
        // reports itself unpowered while listening.
        BlockPos near = jukebox(at.west(5).above(3));
        Sandbox.ticks(GAME, 41);
        assertEquals(near, vessel.musicAt());
        assertFalse(vessel.isPowered(), "a listening allay does not walk");
        int before = vessel.power();
        Sandbox.ticks(GAME, 10);
        // Each listening tick adds MUSIC_POWER, so 10 ticks add 10 times MUSIC_POWER.
        assertEquals(before + 10 * AllayVesselBlockEntity.MUSIC_POWER, vessel.power());
        // Removes the far jukebox from the shared world.
        GAME.level.removeBlock(tooFar, false);
    }

    private static BlockPos jukebox(BlockPos at) {
        // HAS_RECORD is set and the song player is marked playing, so the jukebox counts as music
        // without a disc being inserted.
        GAME.level.setBlock(at, Blocks.JUKEBOX.defaultBlockState().setValue(JukeboxBlock.HAS_RECORD, true), 3);
        ((JukeboxBlockEntity) GAME.level.getBlockEntity(at)).getSongPlayer().setPlaying(true);
        return at;
    }

    /** A connector spider assembled on its Connector Block (its own legs), its vessel corded to it without legs. */
    private static ConnectorBlockEntity connectorWalker(BlockPos spot, StandaloneWalkers.Core kind) {
        // Placed facing south with both flags false and the chosen core kind, then assembled
        // directly. Rigs.connectorNear finds the Connector built near the spot.
        BlockPos core = StandaloneWalkers.placeSpider(GAME.level, spot, Direction.SOUTH, false, false, kind);
        BuiltLegAssembler.assemble(GAME.level, core);
        return Rigs.connectorNear(spot);
    }

    @Test
    void walkingSpendsAQuarterOfTheLoadEachTickButNothingWithAllayPowerOff() {
        BlockPos spot = Sandbox.spot();
        ConnectorBlockEntity hub = connectorWalker(spot, StandaloneWalkers.Core.CONNECTOR_WITH_ALLAY);
        // The first vessel found near the spot; any vessel matches.
        AllayVesselBlockEntity vessel = Rigs.near(AllayVesselBlockEntity.class, spot, v -> true);
        // The hub steers itself, so its own load drives the power spending measured below.
        assertSame(hub, hub.steered());
        // A redstone block at the hub's front starts it walking, and 20 ticks pass before
        // measuring.
        GAME.level.setBlock(hub.getBlockPos().relative(hub.facing()), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        Sandbox.ticks(GAME, 20);
        int before = vessel.power();
        double expected = 0;
        for (int i = 0; i < 40; i++) {
            GAME.tick();
            // Each tick costs a quarter of the hub's load, with a load below 1 counted as 1. For
            // example, load 2 costs 0.5 a tick, or 20 over 40 ticks. The sum is compared within 1
            // because power is a whole number.
            expected += 0.25 * Math.max(1, hub.load);
        }
        assertEquals(expected, before - vessel.power(), 1.0);
        // With allay power off, 20 more ticks of walking leave the vessel's power unchanged.
        WalkersConfig.ALLAY_POWER.set(false);
        before = vessel.power();
        Sandbox.ticks(GAME, 20);
        assertEquals(before, vessel.power());
    }

    @Test
    void aConnectorWithoutAVesselWalksOnlyWithAllayPowerOff() {
        ConnectorBlockEntity hub = connectorWalker(Sandbox.spot(), StandaloneWalkers.Core.CONNECTOR);
        GAME.tick();
        // A connector with no vessel is unpowered while allay power is on. It becomes powered as
        // soon as the setting is turned off, with no tick in between.
        assertFalse(hub.isPowered());
        WalkersConfig.ALLAY_POWER.set(false);
        assertTrue(hub.isPowered());
    }

    @Test
    void aLeglessVesselOnTheBigCordPowersTheConnectorWhileItHasPower() {
        BlockPos at = Sandbox.spot();
        GAME.level.setBlock(at, ModContent.CONNECTOR_BLOCK.get().defaultBlockState()
                .setValue(SimpleFacingBlock.FACING, Direction.SOUTH), 3);
        ConnectorBlockEntity hub = (ConnectorBlockEntity) GAME.level.getBlockEntity(at);
        // A vessel 3 blocks east, corded to the connector at the given spot.
        StandaloneWalkers.allayVessel(GAME.level, at.east(3), Direction.SOUTH, at);
        AllayVesselBlockEntity vessel = (AllayVesselBlockEntity) GAME.level.getBlockEntity(at.east(3));
        Sandbox.ticks(GAME, 2);
        // After 2 ticks the hub names the vessel as its allay source and counts as powered.
        assertSame(vessel, hub.allaySource());
        assertTrue(hub.isPowered());
        vessel.setAllay(vessel.allay(), 0);
        // Power 0 makes the hub unpowered at once.
        assertFalse(hub.isPowered(), "a spent allay gives no power");
        // After the allay is taken out, the vessel remains the source for three ticks and is
        // dropped on the fourth.
        vessel.setAllay(null, 0);
        Sandbox.ticks(GAME, 3);
        assertSame(vessel, hub.allaySource(), "a supply lasts three ticks");
        GAME.tick();
        assertNull(hub.allaySource());
    }

    @Test
    void aVesselWithLegsFollowsItsHubsFrontAndParkUntilTheBigCordIsCut() {
        // Rigs.clickedSpider builds a connector spider carrying an allay and returns its spot; the
        // hub steers a six-legged vessel.
        BlockPos spot = Rigs.clickedSpider(StandaloneWalkers.Core.CONNECTOR_WITH_ALLAY, false);
        ConnectorBlockEntity hub = Rigs.connectorNear(spot);
        AllayVesselBlockEntity vessel = (AllayVesselBlockEntity) hub.steered();
        assertEquals(6, vessel.legs.size());
        // A Limb Positioner used on the hub's east face turns the vessel east after one tick.
        Sandbox.use(GAME.player, new ItemStack(ModContent.LIMB_POSITIONER.get()), hub.getBlockPos(), Direction.EAST);
        GAME.tick();
        assertEquals(Direction.EAST, vessel.facing());
        // An empty hand on the hub's top parks the vessel. Cutting the hub's big port cord then
        // clears that park after a tick.
        Sandbox.use(GAME.player, ItemStack.EMPTY, hub.getBlockPos(), Direction.UP);
        assertTrue(vessel.parked);
        assertEquals("Parked", lastMessage());
        CordLinks.cut(hub, CordLinks.BIG_PORT);
        GAME.tick();
        assertFalse(vessel.parked, "a park the hub made ends with the hub");
    }

    @Test
    void pilotControlsLinkedOnTheConnectorDriveTheVesselItSteersAndShowItsState() {
        BlockPos spot = Rigs.clickedSpider(StandaloneWalkers.Core.CONNECTOR_WITH_ALLAY, false);
        ConnectorBlockEntity hub = Rigs.connectorNear(spot);
        AllayVesselBlockEntity vessel = (AllayVesselBlockEntity) hub.steered();
        ItemStack controls = new ItemStack(ModContent.PILOT_CONTROLS_ITEM.get());
        // Using Pilot Controls on the hub links them to this walker. Using them 12 blocks along on
        // the floor places the station on the floor's top.
        Sandbox.use(GAME.player, controls, hub.getBlockPos(), Direction.UP);
        assertEquals("Pilot Controls linked to this walker", lastMessage());
        BlockPos floor = spot.offset(12, -1, 0);
        Sandbox.use(GAME.player, controls, floor, Direction.UP);
        PilotControlsBlockEntity station = (PilotControlsBlockEntity) GAME.level.getBlockEntity(floor.above());
        // A forward packet sent to the station lands on the vessel's input, not the connector's.
        PacketDistributor.sendToServer(new WalkerControlPayload(floor.above(), WalkerBrain.KEY_FORWARD, (byte) 0, (byte) 0));
        assertEquals(WalkerBrain.KEY_FORWARD, vessel.input);
        // The station's found and powered flags follow the vessel it steers.
        assertTrue(station.walkerFound && station.walkerPowered, "the pilot sees the vessel's state, not the connector's");
    }

    @Test
    void aVesselAloneClaimsTheModalJointsAroundItAndReportsItsPowerOnceAssembled() {
        BlockPos spot = Sandbox.spot();
        // Core kind ALLAY makes the vessel the spider's own core.
        BlockPos core = StandaloneWalkers.placeSpider(GAME.level, spot, Direction.SOUTH, false, false, StandaloneWalkers.Core.ALLAY);
        AllayVesselBlockEntity vessel = (AllayVesselBlockEntity) GAME.level.getBlockEntity(core);
        // After 40 ticks the vessel lists 18 spectral joints and owns 18 joints.
        Sandbox.ticks(GAME, 40);
        assertEquals(18, vessel.spectral().size());
        assertEquals(18, vessel.ownJoints().size());
        // An empty-hand use assembles it. 12 ticks later Rigs.brainNear finds the vessel walker
        // with 6 legs, and a further use reports full power.
        Sandbox.use(GAME.player, ItemStack.EMPTY, core, Direction.UP);
        Sandbox.ticks(GAME, 12);
        AllayVesselBlockEntity walker = (AllayVesselBlockEntity) Rigs.brainNear(spot);
        assertEquals(6, walker.legs.size());
        Sandbox.use(GAME.player, ItemStack.EMPTY, walker.getBlockPos(), Direction.UP);
        assertEquals("Allay power 100%", lastMessage());
    }
}
