/*
 * Test helper that wraps one assembled demo walker in the shared game. demo builds at a fresh
 * spot, coreNear finds the assembled core by projecting core positions into world space, and the
 * constructor links a remote by right-clicking the core. drive and send then push one
 * WalkerControlPayload per tick through the client-to-server path, ticking the game after each.
 * click always puts the remote back in hand and the player 8.5 blocks south of the spot, so later
 * packets come from a player holding the remote near the walker.
 */
package dev.torbevia.walker;

import java.util.List;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.network.WalkerControlPayload;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import standin.StandIn;

/** A walker built and assembled by the mod's demo code, piloted through a linked remote as the client would. */
final class Rig {
    static final StandIn GAME = Sandbox.game();
    final BlockPos at;
    final WalkerCoreBlockEntity core;
    final ServerSubLevel hull;

    Rig(BlockPos at, WalkerCoreBlockEntity core) {
        this.at = at;
        this.core = core;
        // The hull is the sub-level that contains the core block, and handle() reads its rigid
        // body.
        this.hull = Sable.HELPER.getContaining(GAME.level, core.getBlockPos());
        GAME.tick();
        // Clicking the core with a fresh remote links it, and click() then leaves that remote in
        // the main hand.
        click(new ItemStack(ModContent.REMOTE_CONTROLLER.get()), core.getBlockPos());
    }

    /** A right click on a block with {@code stack}; the remote goes back in hand and the player next to the walker. */
    void click(ItemStack stack, BlockPos pos) {
        // A clicked remote is what goes back in hand. For any other stack, the item held before
        // the click is restored, so a click with ItemStack.EMPTY (the park toggle in the tests)
        // keeps the remote.
        ItemStack remote = stack.getItem() == ModContent.REMOTE_CONTROLLER.get() ? stack : GAME.player.getMainHandItem();
        Sandbox.use(GAME.player, stack, pos, Direction.UP);
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, remote);
        // +8.5 on z puts the player south of the spot, behind a walker that faces north.
        GAME.player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 8.5);
    }

    /** A demo walker facing north, assembled at a fresh spot. */
    static Rig demo(DemoWalkers.Type type) {
        BlockPos at = Sandbox.spot();
        DemoWalkers.build(GAME.level, at, Direction.NORTH, type, at.getY());
        return new Rig(at, coreNear(at));
    }

    /** The assembled core whose block now stands (through its hull's pose) near {@code at}. */
    static WalkerCoreBlockEntity coreNear(BlockPos at) {
        for (BlockEntity be : GAME.level.blockEntities()) {
            WalkerCoreBlockEntity c = WalkerCoreBlockEntity.of(be);
            // Returns the first assembled core whose world-space centre is within 64 blocks of at,
            // in block-entity iteration order, and throws if none is.
            if (c != null && c.isAssembled() && Sable.HELPER.projectOutOfSubLevel(GAME.level,
                    Vec3.atCenterOf(c.getBlockPos())).distanceTo(Vec3.atCenterOf(at)) < 64) return c;
        }
        throw new AssertionError("no assembled walker near " + at);
    }

    /** One control packet a tick from the remote in the player's main hand, for {@code ticks} ticks. */
    void drive(int keys, int ticks) {
        // Drives with zero lean and limb 0.
        send(keys, (byte) 0, 0, ticks);
    }

    void send(int keys, byte leanRoll, int limb, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The payload names BlockPos.ZERO and an empty string and is marked REMOTE, so the
            // server works from the remote in the player's hand rather than a named block.
            PacketDistributor.sendToServer(new WalkerControlPayload(BlockPos.ZERO, keys, leanRoll, (byte) 0, limb,
                    (byte) 0, WalkerControlPayload.REMOTE, ""));
            GAME.tick();
        }
    }

    RigidBodyHandle handle() {
        return RigidBodyHandle.of(hull);
    }

    List<LegRuntime> walking() {
        // Legs flagged as arms are dropped, so this is the legs that stand and step.
        return core.legs.stream().filter(l -> !l.arm).toList();
    }

    /** The last thing the player was told. */
    String lastTold() {
        List<Component> told = GAME.player.messages;
        // Throws if the player has been told nothing yet.
        return told.get(told.size() - 1).getString();
    }
}
