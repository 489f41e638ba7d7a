/*
 * Gives every test its game and its place. game and client boot the mod with or without its client
 * side, spot hands out positions 256 blocks apart from a shared counter, ticks advances the game,
 * and use performs a right click on a block face for a player.
 */
package dev.torbevia;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import standin.StandIn;

/**
 * The game the tests run in: the mod loaded once per test JVM through the stand-in loader (each test class
 * gets its own JVM), and a fresh patch of the flat world for each test.
 */
public final class Sandbox {
    /**
     * Atomic, so spots stay unique even if tests in one JVM run on several threads.
     */
    private static final AtomicInteger NEXT = new AtomicInteger();

    private Sandbox() {
    }

    /** The mod loaded on a dedicated server with every host present. */
    public static StandIn game() {
        return StandIn.boot(false, Set.of());
    }

    /** The mod loaded with its client side too. */
    public static StandIn client() {
        return StandIn.boot(true, Set.of());
    }

    /** The first air block above the floor, 256 blocks from every other spot handed out. */
    public static BlockPos spot() {
        // The first call gives (256, −60, 0), the second (512, −60, 0).
        return new BlockPos(256 * NEXT.incrementAndGet(), -60, 0);
    }

    public static void ticks(StandIn game, int n) {
        for (int i = 0; i < n; i++) game.tick();
    }

    /** A right click with the stack in the main hand on a face of the block, dispatched as the game does. */
    public static InteractionResult use(ServerPlayer player, ItemStack stack, BlockPos pos, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The player stands 2.5 blocks to −z of the block centre before the click.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() - 2.5);
        // The hit point is the centre of the chosen face: the block centre plus half a block along
        // the face normal.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false);
        return player.gameMode.useItemOn(player, player.level(), stack, InteractionHand.MAIN_HAND, hit);
    }
}
