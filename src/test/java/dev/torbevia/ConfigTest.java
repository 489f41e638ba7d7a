/*
 * Checks that each server config value changes how a walker behaves. A value is set only for one
 * block of ticks through with and restored afterwards. Each test builds a demo walker with a
 * linked remote through walker, holds pilot keys through drive, and then reads fields on the core.
 */
package dev.torbevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.network.WalkerControlPayload;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerBrain;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/** Server config settings, each seen through a walker. */
class ConfigTest {
    /**
     * One game is shared by all tests in this class; Sandbox.spot keeps their walkers apart.
     */
    static final StandIn game = Sandbox.game();

    /** A demo walker assembled at a fresh spot, with a remote linked to it in the player's hand. */
    static WalkerCoreBlockEntity walker(DemoWalkers.Type type) {
        BlockPos at = Sandbox.spot();
        DemoWalkers.build(game.level, at, Direction.NORTH, type, at.getY());
        // The core found last within 100 blocks of the build spot is kept. Positions inside a
        // sub-level are projected out first, so the distance is measured in world space.
        WalkerCoreBlockEntity core = null;
        for (BlockEntity be : game.level.blockEntities()) {
            WalkerCoreBlockEntity c = WalkerCoreBlockEntity.of(be);
            if (c != null && c.isAssembled() && Sable.HELPER.projectOutOfSubLevel(game.level,
                    Vec3.atCenterOf(c.getBlockPos())).distanceTo(Vec3.atCenterOf(at)) < 100) core = c;
        }
        game.tick();
        ItemStack remote = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        // Using the remote on the core links it. The player is then moved 8.5 blocks to +z of the
        // spot.
        Sandbox.use(game.player, remote, core.getBlockPos(), Direction.UP);
        game.player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 8.5);
        return core;
    }

    static void drive(int keys, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Each tick sends the same key bits, with a zero position and the REMOTE source, and
            // then advances the game, so the keys stay held for the whole span.
            PacketDistributor.sendToServer(new WalkerControlPayload(BlockPos.ZERO, keys, (byte) 0, (byte) 0, 0, (byte) 0, WalkerControlPayload.REMOTE, ""));
            game.tick();
        }
    }

    static <T> void with(ModConfigSpec.ConfigValue<T> value, T v, Runnable run) {
        T was = value.get();
        value.set(v);
        try {
            run.run();
        } finally {
            value.set(was);
        }
    }

    @Test
    void jetFlightOffRefusesLiftOffAndSetsAFlyingWalkerDown() {
        WalkerCoreBlockEntity core = walker(DemoWalkers.Type.BUILT_JET_SPIDER);
        with(WalkersConfig.JET_FLIGHT, false, () -> drive(WalkerBrain.KEY_FLIGHT, 2));
        assertFalse(core.flying);
        String refusal = Component.translatable("let_it_walk.flight.disabled").getString();
        assertTrue(game.player.messages.stream().anyMatch(c -> c.getString().equals(refusal)));
        // Keys are released for two ticks, so the next flight press starts from no keys held.
        drive(0, 2);
        drive(WalkerBrain.KEY_FLIGHT, 2);
        assertTrue(core.flying);
        // One tick with the setting off is enough to set down a walker that is already flying.
        with(WalkersConfig.JET_FLIGHT, false, () -> drive(0, 1));
        assertFalse(core.flying);
    }

    @Test
    void maxGearCapsTheGearThePilotAsksFor() {
        WalkerCoreBlockEntity core = walker(DemoWalkers.Type.BUILT_SPIDER);
        // The asked gear is packed above GEAR_SHIFT, next to the forward bit.
        int fourth = WalkerBrain.KEY_FORWARD | (4 << WalkerBrain.GEAR_SHIFT);
        drive(fourth, 2);
        assertEquals(4, core.gear);
        with(WalkersConfig.MAX_GEAR, 2, () -> drive(fourth, 2));
        // Asking for a gear past the cap does not land on the cap; the core ends in gear 1.
        assertEquals(1, core.gear);
    }

    @Test
    void limbInertiaSwingsArmsUnderAShakenHullAndOffHoldsThemStiff() {
        WalkerCoreBlockEntity giant = walker(DemoWalkers.Type.BUILT_GIANT);
        RigidBodyHandle hull = RigidBodyHandle.of(Sable.HELPER.getContaining(game.level, giant.getBlockPos()));
        shake(hull);
        // swing is called a second time only to build the failure message.
        assertTrue(swing(giant) > 0.1, "swing " + swing(giant));
        with(WalkersConfig.LIMB_INERTIA, false, () -> {
            shake(hull);
            // With inertia off, no joint has any spring offset, even right after the same shake.
            assertEquals(0, swing(giant));
        });
    }

    /** The hull speeds up sideways at 10 blocks/s² for a second. */
    static void shake(RigidBodyHandle hull) {
        for (int i = 0; i < 20; i++) {
            // The velocity grows by 0.5 each tick and reaches 9.5 on the last of the 20 ticks.
            hull.setLinearVelocity(new Vector3d(0, 0, 0.5 * i));
            game.tick();
        }
    }

    /** The largest spring offset of any limb joint. */
    static double swing(WalkerCoreBlockEntity core) {
        double most = 0;
        // Limbs without a wobble array are skipped, so the result is 0 when none has one.
        for (LegRuntime leg : core.legs) if (leg.built.wobble != null) for (double w : leg.built.wobble) most = Math.max(most, Math.abs(w));
        return most;
    }
}
