/*
 * Finds walker parts for the content tests by scanning every block entity in the shared level, and
 * builds a standalone spider that is assembled by a click, as a player would do it. near is the
 * general search, and brainNear and connectorNear narrow it by type and a test.
 */
package dev.torbevia.content;

import dev.torbevia.Sandbox;
import dev.torbevia.demo.StandaloneWalkers;
import dev.ryanhcode.sable.Sable;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import standin.StandIn;

/** Walkers for the content tests, built with the mod's demo code and found again once assembled. */
final class Rigs {
    private Rigs() {
    }

    /** The block entity of that kind within 30 blocks of {@code at}, on a sub-level or not. */
    static <T> T near(Class<T> kind, BlockPos at, Predicate<T> test) {
        // Each position is first projected out of any sub-level, so a part carried on an assembled
        // walker is measured in main-level coordinates. The first match within 30 blocks, in
        // iteration order, is returned.
        for (BlockEntity be : Sandbox.game().level.blockEntities()) {
            Vec3 where = Sable.HELPER.projectOutOfSubLevel(be.getLevel(), Vec3.atCenterOf(be.getBlockPos()));
            // For the core kind, WalkerCoreBlockEntity.of maps the block entity to its core, and
            // the isInstance check that follows decides whether it counts.
            Object it = kind == WalkerCoreBlockEntity.class ? WalkerCoreBlockEntity.of(be) : be;
            if (kind.isInstance(it) && test.test(kind.cast(it)) && where.distanceTo(Vec3.atCenterOf(at)) < 30) return kind.cast(it);
        }
        // Fails the test when nothing matches, instead of returning null.
        throw new AssertionError("no " + kind.getSimpleName() + " near " + at);
    }

    /** The assembled walker core near {@code at}. */
    static WalkerCoreBlockEntity brainNear(BlockPos at) {
        return near(WalkerCoreBlockEntity.class, at, WalkerCoreBlockEntity::isAssembled);
    }

    /** The Connector Block (not a vessel) near {@code at}. */
    static ConnectorBlockEntity connectorNear(BlockPos at) {
        return near(ConnectorBlockEntity.class, at, c -> !(c instanceof AllayVesselBlockEntity));
    }

    /** The standalone spider facing south at a fresh spot, assembled by a right click on its core as a player does. */
    static BlockPos clickedSpider(StandaloneWalkers.Core kind, boolean levers) {
        StandIn game = Sandbox.game();
        BlockPos spot = Sandbox.spot();
        // The core position is used only for the click; the caller gets the spot back.
        BlockPos core = StandaloneWalkers.placeSpider(game.level, spot, Direction.SOUTH, false, levers, kind);
        Sandbox.use(game.player, ItemStack.EMPTY, core, Direction.UP);
        // Twelve ticks let the click's assembly run before the caller searches near the returned
        // spot.
        Sandbox.ticks(game, 12);
        return spot;
    }
}
