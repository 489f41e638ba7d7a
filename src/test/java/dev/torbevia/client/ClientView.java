/*
 * Gives tests a client side that mirrors a StandIn game. stand creates the client level and player
 * once on the static Minecraft instance. The copy methods then fill that level with the server's
 * blocks, block entity data and sub-levels. aim and tick supply the crosshair target and the tick
 * events that client handlers read, and core finds an assembled walker on the server. Because the
 * level and player are static, every test class that uses this shares them, and stand must run
 * before anything that touches MC.level.
 */
package dev.torbevia.client;

import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import standin.StandIn;

/**
 * The client beside the stand-in server: its own player in a client level that holds copies of the
 * server's blocks, as the game's chunk and block entity packets would bring them.
 */
final class ClientView {
    /**
     * The single client instance. Its level, player, hitResult, options and screen are shared,
     * mutable state that carries over from one test to the next.
     */
    static final Minecraft MC = Minecraft.getInstance();

    private ClientView() {}

    /** The client's player, made on first use, standing (with the server's player) at {@code at}. */
    static LocalPlayer stand(StandIn game, Vec3 at) {
        // Only the first call creates the level and player. Later calls only move both players, so
        // blocks copied by earlier tests stay in MC.level.
        if (MC.player == null) {
            MC.level = new ClientLevel();
            MC.player = new LocalPlayer(MC.level, BlockPos.containing(at), game.player.getGameProfile());
            MC.level.addFreshEntity(MC.player);
        }
        MC.player.setPos(at);
        // The server's player is moved to the same point, so server-side reach and distance checks
        // agree with where the client stands.
        game.player.setPos(at);
        return MC.player;
    }

    /** Copies the server's blocks within {@code r} of {@code centre}, with their block entities' update data. */
    static void copy(StandIn game, BlockPos centre, int r) {
        // Copies a cube of side 2r+1 around centre: r = 1 gives 27 positions, and r = 0 copies
        // only the centre block.
        copy(game, centre.offset(-r, -r, -r), centre.offset(r, r, r));
    }

    private static void copy(StandIn game, BlockPos from, BlockPos to) {
        for (BlockPos p : BlockPos.betweenClosed(from, to)) {
            // Flag 0 sets the state without neighbour updates or block update notifications, so
            // the client copy matches the server exactly.
            MC.level.setBlock(p, game.level.getBlockState(p), 0);
            BlockEntity sent = game.level.getBlockEntity(p), got = MC.level.getBlockEntity(p);
            // setBlock has just created the client's block entity. It is filled from the server's
            // update tag, as the block entity packet would do, and only where both sides have one.
            if (sent != null && got != null) got.handleUpdateTag(sent.getUpdateTag(RegistryAccess.BUILTIN), RegistryAccess.BUILTIN);
        }
        MC.level.tickBlockEntities(); // their onLoad
    }

    /** Sends the client a sub-level: its plot's blocks and its pose. */
    static ClientSubLevel copy(StandIn game, SubLevel sub) {
        // The client plot reuses the server plot's index and bounding box, so blocks copied at the
        // same coordinates land inside it.
        BoundingBox3ic box = sub.getPlot().getBoundingBox();
        ClientSubLevel copy = new ClientSubLevel(sub.getUniqueId(), MC.level, new LevelPlot(MC.level, sub.getPlot().getIndex(), box));
        // Both poses are set to the server's logical pose, so the copy starts at rest with nothing
        // to interpolate between last and current pose.
        copy.logicalPose().set(sub.logicalPose());
        copy.lastPose().set(sub.logicalPose());
        SubLevelContainer.getContainer(MC.level).addClient(copy);
        // The box corners are inclusive, so the copy covers every block of the plot.
        copy(game, new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()));
        return copy;
    }

    /** The player looks at the middle of a face of the block. */
    static void aim(BlockPos pos, Direction face) {
        // The hit point is the block centre pushed half a block along the face normal. For pos
        // (0,0,0) and SOUTH, (0.5,0.5,0.5) + (0,0,0.5) gives (0.5,0.5,1.0), the middle of the
        // south face.
        MC.hitResult = new BlockHitResult(Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.5)), face, pos, false);
    }

    /** One client tick, as the game posts it around its own. */
    static void tick() {
        // Pre and Post are posted back to back, so each handler on either phase runs exactly once
        // per call.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The assembled walker core within 30 blocks of {@code near}, in its sub-level's plot. */
    static WalkerCoreBlockEntity core(StandIn game, BlockPos near) {
        // Scans every server block entity. An assembled core sits in plot coordinates, so its
        // centre is projected out of its sub-level before the 30-block distance check against
        // near.
        for (BlockEntity be : game.level.blockEntities()) {
            WalkerCoreBlockEntity c = WalkerCoreBlockEntity.of(be);
            if (c != null && c.isAssembled() && Sable.HELPER.projectOutOfSubLevel(game.level,
                    Vec3.atCenterOf(c.getBlockPos())).distanceTo(Vec3.atCenterOf(near)) < 30) return c;
        }
        // Fails the calling test when no assembled core lies within 30 blocks.
        throw new AssertionError("no walker near " + near);
    }
}
