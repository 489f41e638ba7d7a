/*
 * Runs the Walker Core on Create's rotation network and checks its power, gear limits, stress and
 * lava tank. The setups are a spider built with its motor, a bare core beside a shaft, and a core
 * and connector holding lava. Driving sends WalkerControlPayload to the server after a remote has
 * been used on the core, and each drive step ticks the shared GAME once. Schematic tags come from
 * Create's SafeNbtWriterRegistry and are checked against the full save of the same block entity.
 */
package dev.torbevia.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.schematic.nbt.SafeNbtWriterRegistry;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.demo.StandaloneWalkers;
import dev.torbevia.network.WalkerControlPayload;
import dev.torbevia.walker.WalkerBrain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** The Walker Core on Create kinetics, and its lava fuel tank. */
class KineticCoreTest {
    static final StandIn GAME = Sandbox.game();

    @Test
    void aTurningShaftPowersTheCoreWhichDrawsFourTimesItsLoad() {
        BlockPos at = Sandbox.spot();
        // The core reports unpowered until the network has ticked; two ticks are enough here.
        BlockPos core = DemoWalkers.place(GAME.level, at, Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, at.getY());
        KineticWalkerCoreBlockEntity kinetic = (KineticWalkerCoreBlockEntity) GAME.level.getBlockEntity(core);
        assertFalse(kinetic.walker().isPowered());
        Sandbox.ticks(GAME, 2);
        assertTrue(kinetic.walker().isPowered());
        assertEquals(DemoWalkers.DEMO_RPM, kinetic.walker().driveSpeed());
        var network = kinetic.getOrCreateNetwork();
        // Stress impact is four times the walker's load: the member entry is 4.0 at the starting
        // load, and a load of 2.5 gives 2.5 * 4 = 10.0.
        assertEquals(4.0f, network.members.get(kinetic));
        kinetic.walker().setLoad(2.5);
        assertEquals(10.0f, network.members.get(kinetic));
    }

    @Test
    void theMotorsRpmCapsTheGearAndAStillMotorLeavesTheWalkerUnpowered() {
        BlockPos at = Sandbox.spot();
        DemoWalkers.build(GAME.level, at, Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, at.getY());
        WalkerCoreBlockEntity core = Rigs.brainNear(at);
        // The creative motor sits on the block in front of the core, along core.facing().
        CreativeMotorBlockEntity motor = (CreativeMotorBlockEntity) GAME.level.getBlockEntity(core.getBlockPos().relative(core.facing()));
        motor.generatedSpeed.setValue(20);
        Sandbox.use(GAME.player, new ItemStack(ModContent.REMOTE_CONTROLLER.get()), core.getBlockPos(), Direction.UP);
        // Packs the forward key with a requested gear of 4 into the bits from GEAR_SHIFT up. The
        // core then settles on the highest gear the motor's speed allows: gear 1 at 20 RPM, gear 4
        // at 128.
        int topGear = WalkerBrain.KEY_FORWARD | (4 << WalkerBrain.GEAR_SHIFT);
        drive(topGear, 5);
        assertEquals(1, core.gear, "20 RPM allows the second gear only");
        motor.generatedSpeed.setValue(128);
        drive(topGear, 5);
        assertEquals(4, core.gear);
        motor.generatedSpeed.setValue(0);
        drive(topGear, 5);
        assertFalse(core.isPowered());
        assertEquals(0, core.gear, "a stopped drive pulls the gear down");
    }

    private static void drive(int keys, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Resends the same keys before every tick, so they count as held for the whole run;
            // with the REMOTE source, the position is left at ZERO.
            PacketDistributor.sendToServer(new WalkerControlPayload(BlockPos.ZERO, keys, (byte) 0, (byte) 0, 0, (byte) 0,
                    WalkerControlPayload.REMOTE, ""));
            GAME.tick();
        }
    }

    @Test
    void aStoppedCoreRejoinsOnlyATurningShaftInFront() {
        BlockPos core = Sandbox.spot();
        GAME.level.setBlock(core, ModContent.WALKER_CORE.get().defaultBlockState()
                .setValue(SimpleFacingBlock.FACING, Direction.SOUTH), 3);
        GAME.level.setBlock(core.south(), AllBlocks.SHAFT.get().defaultBlockState()
                .setValue(ShaftBlock.AXIS, Direction.Axis.Z), 3);
        KineticBlockEntity kinetic = (KineticBlockEntity) GAME.level.getBlockEntity(core);
        KineticBlockEntity shaft = (KineticBlockEntity) GAME.level.getBlockEntity(core.south());
        var network = shaft.getOrCreateNetwork();
        // After 21 ticks with the shaft at rest, the core must still be outside the shaft's
        // network.
        Sandbox.ticks(GAME, 21);
        assertFalse(network.members.containsKey(kinetic), "a still shaft is not joined");
        shaft.setSpeed(32);
        network.updateCapacityFor(shaft, 256); // the shaft's network has a source with room for the core
        Sandbox.ticks(GAME, 20);
        assertTrue(network.members.containsKey(kinetic));
        // Once rejoined, the core turns at the shaft's 32 RPM and counts as powered.
        assertEquals(32, kinetic.getSpeed());
        assertTrue(((KineticWalkerCoreBlockEntity) kinetic).walker().isPowered(), "it turns with the shaft it rejoined");
    }

    @Test
    void theLavaTankFillsFromAnyFaceButTheFrontAndSchematicsLeaveItOut() {
        BlockPos core = Sandbox.spot();
        GAME.level.setBlock(core, ModContent.WALKER_CORE.get().defaultBlockState()
                .setValue(SimpleFacingBlock.FACING, Direction.SOUTH), 3);
        assertNull(tank(core, Direction.SOUTH), "the shaft side takes no pipe");
        IFluidHandler tank = tank(core, Direction.NORTH);
        assertEquals(0, tank.fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE));
        // Offering 5000 fills only 4000, the tank's capacity, and the goggle line later reads 4000
        // / 4000; water is refused entirely.
        assertEquals(4000, tank.fill(new FluidStack(Fluids.LAVA, 5000), IFluidHandler.FluidAction.EXECUTE));
        KineticWalkerCoreBlockEntity kinetic = (KineticWalkerCoreBlockEntity) GAME.level.getBlockEntity(core);
        assertEquals(4000, kinetic.walker().lavaTank.getFluidAmount());
        List<Component> goggles = new ArrayList<>();
        assertTrue(kinetic.addToGoggleTooltip(goggles, false));
        assertTrue(goggles.stream().anyMatch(c -> c.getString().contains("4000 / 4000")), String.valueOf(goggles));
        // The full save keeps the lava, while the schematic writer leaves it out.
        assertTrue(kinetic.saveWithFullMetadata(GAME.level.registryAccess()).contains("lava"));
        assertFalse(schematic(kinetic).contains("lava"));

        BlockPos hub = core.east(3);
        StandaloneWalkers.allayVessel(GAME.level, hub.east(2), Direction.SOUTH);
        GAME.level.setBlock(hub, ModContent.CONNECTOR_BLOCK.get().defaultBlockState()
                .setValue(SimpleFacingBlock.FACING, Direction.SOUTH), 3);
        ConnectorBlockEntity connector = (ConnectorBlockEntity) GAME.level.getBlockEntity(hub);
        // A connector exposes one tank on every side, the front included, unlike the core.
        for (Direction side : Direction.values()) assertSame(connector.lavaTank, tank(hub, side));
        connector.lavaTank.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE);
        assertFalse(schematic(connector).contains("lava"));
        CompoundTag vessel = schematic(GAME.level.getBlockEntity(hub.east(2)));
        assertFalse(vessel.contains("Allay") || vessel.contains("Power"), vessel.toString());
    }

    private static IFluidHandler tank(BlockPos pos, Direction side) {
        // Null when the block offers no fluid handler on that side, which is how the core's front
        // is shown to take no pipe.
        return GAME.level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
    }

    private static CompoundTag schematic(net.minecraft.world.level.block.entity.BlockEntity be) {
        CompoundTag tag = new CompoundTag();
        SafeNbtWriterRegistry.REGISTRY.get(be.getType()).writeSafe(be, tag, GAME.level.registryAccess());
        // A present id shows the writer produced a real tag, so a missing lava, Allay or Power key
        // means it was left out, not that nothing was written.
        assertNotNull(tag.get("id"));
        return tag;
    }
}
