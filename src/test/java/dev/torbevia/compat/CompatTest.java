/*
 * Exercises three integrations in one shared world from Sandbox.game(): copying a built spider
 * with PhotomancyCompat.copy, placing and saving a Dashpanels remote module on a Control Desk, and
 * Drive-by-Wire channels fed by Pilot Controls. Each test takes a fresh spot from Sandbox.spot()
 * and builds what it needs there. It then drives the build with game.tick() and
 * WalkerControlPayload packets sent through PacketDistributor.sendToServer, and checks walker
 * input, channel signals and saved data. Since the world is shared, lookups scan every block
 * entity and filter by distance, identity or walker id, so walkers left by other tests are never
 * taken for the one under test.
 */
package dev.torbevia.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.compat.dashpanels.DashpanelsCompat;
import dev.torbevia.compat.dashpanels.RemoteControllerModule;
import dev.torbevia.compat.drivebywire.DriveByWireCompat;
import dev.torbevia.content.ControlDeskBlockEntity;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.content.WalkerLink;
import dev.torbevia.demo.StandaloneWalkers;
import dev.torbevia.network.WalkerControlPayload;
import dev.torbevia.walker.LegRuntime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.util.thread.EffectiveSide;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** Photomancy blueprints, the Dashpanels remote module, Drive-by-Wire. */
class CompatTest {
    /**
     * Static, so every test in the class works in the same world and must rely on fresh spots
     * rather than an empty level.
     */
    static final StandIn game = Sandbox.game();

    /** A standalone spider assembled at a fresh spot; its core. */
    static WalkerCoreBlockEntity spider(BlockPos at) {
        // One tick passes after building before the scan, and the scan accepts only cores that
        // already report isAssembled.
        StandaloneWalkers.buildSpider(game.level, at, Direction.NORTH);
        game.tick();
        for (BlockEntity be : game.level.blockEntities()) {
            WalkerCoreBlockEntity c = WalkerCoreBlockEntity.of(be);
            // A core sits inside a sub-level, so its position is projected back to world space
            // before measuring. The 30-block radius picks this spider out from walkers other tests
            // left behind, and the first match is returned.
            if (c != null && c.isAssembled() && Sable.HELPER.projectOutOfSubLevel(game.level,
                    Vec3.atCenterOf(c.getBlockPos())).distanceTo(Vec3.atCenterOf(at)) < 30) return c;
        }
        // Reached when no assembled core projects within 30 blocks of the spot; the spot goes into
        // the failure message.
        throw new AssertionError("no spider at " + at);
    }

    @Test
    void blueprintOfAWalkerPastesANewWalkerOnItsPastedBodies() {
        BlockPos at = Sandbox.spot();
        WalkerCoreBlockEntity core = spider(at);
        // Walker ids present before the paste, so the copy can be told apart from every earlier
        // walker, not only from core.
        Set<UUID> before = new HashSet<>();
        for (BlockEntity be : game.level.blockEntities()) if (WalkerCoreBlockEntity.of(be) != null) before.add(WalkerCoreBlockEntity.of(be).walkerId());
        Vec3 from = Vec3.atCenterOf(at);
        // Copies everything within 12 of the spider's centre and pastes it 60 blocks further along
        // z. The returned count must exceed 6 before the copy is searched for.
        int placed = PhotomancyCompat.copy(game.level, from, 12, from.add(0, 0, 60));
        assertTrue(placed > 6, "placed " + placed);
        WalkerCoreBlockEntity copy = null;
        for (BlockEntity be : game.level.blockEntities()) {
            WalkerCoreBlockEntity c = WalkerCoreBlockEntity.of(be);
            // Keeps the last assembled core that is neither the original nor a walker known before
            // the paste.
            if (c != null && c.isAssembled() && c != core && !before.contains(c.walkerId())) copy = c;
        }
        assertNotNull(copy);
        // Same leg count but a fresh walker id, so the paste built a separate walker rather than a
        // second handle on the old one.
        assertEquals(core.legs.size(), copy.legs.size());
        assertNotEquals(core.walkerId(), copy.walkerId());
        Set<UUID> original = new HashSet<>();
        // The original's leg segment sub-level ids. Each pasted segment must be absent from this
        // set and still resolve in the level's sub-level container.
        for (LegRuntime leg : core.legs) original.addAll(leg.built.segments);
        for (LegRuntime leg : copy.legs)
            for (UUID segment : leg.built.segments) {
                assertTrue(!original.contains(segment) && dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(game.level).getSubLevel(segment) != null, String.valueOf(segment));
            }
        SubLevel hull = Sable.HELPER.getContaining(game.level, copy.getBlockPos());
        assertNotNull(hull);
        // The copy's own sub-levels: its hull plus every leg segment.
        Set<UUID> pasted = new HashSet<>(Set.of(hull.getUniqueId()));
        for (LegRuntime leg : copy.legs) pasted.addAll(leg.built.segments);
        int children = 0;
        for (BlockEntity be : game.level.blockEntities()) {
            SubLevel in = Sable.HELPER.getContaining(game.level, be.getBlockPos());
            // Any leg joint inside a pasted sub-level that has a child must point at another
            // pasted sub-level, so no joint of the copy stays wired to the original's legs.
            if (be instanceof LegJointBlockEntity j && in != null && pasted.contains(in.getUniqueId()) && j.child() != null) {
                assertTrue(pasted.contains(j.child()), String.valueOf(j.child()));
                children++;
            }
        }
        // Makes sure the loop checked at least one joint rather than passing with none.
        assertTrue(children > 0);
        SubLevel was = Sable.HELPER.getContaining(game.level, core.getBlockPos());
        // The pasted hull must sit exactly 60 further along z than the original's, the paste
        // offset, within 1e-6.
        assertEquals(60, hull.logicalPose().position().z - was.logicalPose().position().z, 1e-6);
    }

    @Test
    void remoteModuleCopiesTheRemotePilotsOutputsKeysSavesAndHandsTheLinkBackOnRemoval() {
        WalkerCoreBlockEntity core = spider(Sandbox.spot());
        BlockPos desk = Sandbox.spot();
        game.level.setBlock(desk, ModContent.CONTROL_DESK.get().defaultBlockState(), 3);
        var panel = (ControlDeskBlockEntity) game.level.getBlockEntity(desk);
        ItemStack remote = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        // The remote is linked to the spider's walker id and holds a cord in frequency slot 0; the
        // module must carry both.
        WalkerLink.setCustom(remote, core.walkerId());
        ItemStackHandler freq = new ItemStackHandler(RemoteControllerItem.SLOTS);
        freq.setStackInSlot(0, new ItemStack(ModContent.CORD.get()));
        RemoteControllerItem.setFrequencies(remote, freq);

        // the module is made on the client that places it, from the remote in hand
        RemoteControllerModule module;
        // The module is made as on the client: the side is switched to client and the main-hand
        // hook returns the prepared remote. The finally block restores the server side and the
        // saved hook even if create throws, because both are static and later tests depend on
        // them.
        var mainHand = RemoteControllerItem.clientMainHand;
        EffectiveSide.side = LogicalSide.CLIENT;
        RemoteControllerItem.clientMainHand = () -> remote;
        try {
            module = DashpanelsCompat.REMOTE.get().create(0, 0);
        } finally {
            EffectiveSide.side = LogicalSide.SERVER;
            RemoteControllerItem.clientMainHand = mainHand;
        }
        // Added under the name "remote", the name the control packet and DashpanelsCompat.station
        // use to find it.
        assertTrue(panel.tryAddModule("remote", module));
        assertEquals(core.walkerId(), module.linkedWalker());
        assertTrue(module.frequency(0).is(ModContent.CORD.get()));

        // The player stands 2.5 blocks in front of the desk when the control packet is sent.
        game.player.setPos(desk.getX() + 0.5, desk.getY(), desk.getZ() - 2.5);
        // Bit 1 plus the first redstone key. The same bits must arrive unchanged on the linked
        // core's input.
        int keys = 1 | PilotControlsBlockEntity.REDSTONE_KEYS[0];
        // The PANEL kind with module name "remote" routes these keys through the desk's module to
        // the walker the remote is linked to.
        PacketDistributor.sendToServer(new WalkerControlPayload(desk, keys, (byte) 0, (byte) 0, 0, (byte) 0, WalkerControlPayload.PANEL, "remote"));
        assertEquals(keys, core.input);
        Map<String, Integer> values = new HashMap<>();
        module.getValues((name, value) -> values.put(name, value.getAnalog()));
        // Outputs are reported by name. With the first redstone key held, right_click reads full
        // strength 15 and the other three read 0.
        assertEquals(Map.of("right_click", 15, "left_click", 0, "q", 0, "e", 0), values);

        // Round-trips the desk through save and load, then looks the reloaded module up by name to
        // check that the link and frequency survive.
        panel.loadWithComponents(panel.saveWithoutMetadata(game.level.registryAccess()), game.level.registryAccess());
        var loaded = (RemoteControllerModule) DashpanelsCompat.station(game.level, desk, "remote");
        assertEquals(core.walkerId(), loaded.linkedWalker());
        assertTrue(loaded.frequency(0).is(ModContent.CORD.get()));

        ItemStack blank = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        // A blank remote goes in hotbar slot 7. Removing the module writes the link and
        // frequencies back onto it, which shows after one tick.
        game.player.getInventory().setItem(7, blank);
        loaded.onRemove(game.player);
        game.tick();
        assertEquals(core.walkerId(), WalkerLink.getCustom(blank));
        assertTrue(RemoteControllerItem.frequencies(blank).getStackInSlot(0).is(ModContent.CORD.get()));
        // Clears the slot so later tests start with an empty hotbar slot.
        game.player.getInventory().setItem(7, ItemStack.EMPTY);
    }

    @Test
    void pilotControlsDriveWireChannelsThatGoOffWhenThePilotStops() {
        BlockPos controls = Sandbox.spot(), target = controls.east(3);
        game.level.setBlock(controls, ModContent.PILOT_CONTROLS.get().defaultBlockState(), 3);
        game.level.setBlock(target, Blocks.IRON_BLOCK.defaultBlockState(), 3);
        // Pilot Controls must count as a Drive-by-Wire source before a channel can be connected
        // from them.
        assertTrue(DriveByWireCompat.isSource(ModContent.PILOT_CONTROLS.get()));
        // Wires the controls to the top face of the iron block on the drop channel.
        DriveByWireCompat.connect(game.level, controls, target, Direction.UP, "let_it_walk.wire.drop");
        game.player.setPos(controls.getX() + 0.5, controls.getY(), controls.getZ() - 2.5);
        // First and third redstone keys, which the signal map names right_click and drop, both at
        // 15.
        int keys = PilotControlsBlockEntity.REDSTONE_KEYS[0] | PilotControlsBlockEntity.REDSTONE_KEYS[2];
        PacketDistributor.sendToServer(new WalkerControlPayload(controls, keys, (byte) 0, (byte) 0));
        assertEquals(Map.of("let_it_walk.wire.right_click", 15, "let_it_walk.wire.drop", 15),
                DriveByWireCompat.signals(game.level, controls));
        // The drop channel powers the connected block at once, within the same tick as the packet.
        assertTrue(game.level.hasNeighborSignal(target));
        // Still powered after 10 ticks without a new packet. On the 11th tick the channels clear
        // and the block loses power, so held keys last a fixed span after the last packet.
        Sandbox.ticks(game, 10);
        assertTrue(game.level.hasNeighborSignal(target));
        game.tick();
        assertEquals(Map.of(), DriveByWireCompat.signals(game.level, controls));
        assertTrue(!game.level.hasNeighborSignal(target));
    }
}
