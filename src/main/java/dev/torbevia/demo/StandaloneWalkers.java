package dev.torbevia.demo;

import dev.torbevia.ModContent;
import dev.torbevia.content.AllayVesselBlockEntity;
import dev.torbevia.content.ConnectorBlockEntity;
import dev.torbevia.content.CordLinks;
import dev.torbevia.content.JointMode;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.SignalLeverBlock;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.walker.BuiltLegAssembler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

/**
 * Central-Connector walker builders: the legs' joints are corded to a Connector (or an
 * Allay Vessel) at the core. These exist for testing: one call plants a ready rig on the ground.
 */
public final class StandaloneWalkers {
    private StandaloneWalkers() {
    }

    /** Which unit serves as the spider's core. */
    public enum Core {
        /** A Connector with its own Allay Vessel corded to it. */
        CONNECTOR_WITH_ALLAY,
        /** A bare Connector. */
        CONNECTOR,
        /** Just an Allay Vessel. */
        ALLAY
    }

    /** Places an Allay Vessel holding an allay. */
    public static void allayVessel(ServerLevel level, BlockPos at, Direction facing) {
        level.setBlock(at, ModContent.ALLAY_VESSEL.get().defaultBlockState()
                .setValue(SimpleFacingBlock.FACING, facing), Block.UPDATE_ALL);
        // The allay is stored only if the placed block has an AllayVesselBlockEntity.
        if (level.getBlockEntity(at) instanceof AllayVesselBlockEntity vessel) {
            CompoundTag allay = new CompoundTag();
            allay.putString("id", "minecraft:allay");
            vessel.setAllay(allay, AllayVesselBlockEntity.MAX_POWER);
        }
    }

    /** Places an Allay Vessel and cords it to the Connector at {@code hub}. */
    public static void allayVessel(ServerLevel level, BlockPos at, Direction facing, BlockPos hub) {
        allayVessel(level, at, facing);
        BlockEntity vessel = level.getBlockEntity(at);
        BlockEntity connector = level.getBlockEntity(hub);
        // The cord is made only when both block entities exist.
        if (vessel != null && connector != null) CordLinks.connect(vessel, CordLinks.BIG_PORT, connector, CordLinks.BIG_PORT);
    }

    /** Plants a central-Connector spider at {@code ground} (leg tips on the surface). */
    public static BlockPos placeSpider(ServerLevel level, BlockPos ground, Direction facing,
                                       boolean redstone) {
        return placeSpider(level, ground, facing, redstone, false);
    }

    /**
     * Plants a central-Connector spider with its own corded Allay.
     *
     * @param levers   also places Signal Levers next to the core.
     * @param redstone places a Redstone Block in front of the core.
     */
    public static BlockPos placeSpider(ServerLevel level, BlockPos ground, Direction facing,
                                       boolean redstone, boolean levers) {
        return placeSpider(level, ground, facing, redstone, levers, Core.CONNECTOR_WITH_ALLAY);
    }

    public static BlockPos placeSpider(ServerLevel level, BlockPos ground, Direction facing,
                                       boolean redstone, boolean levers, Core kind) {
        Direction right = facing.getClockWise();
        // Claw feet at u = -6 land on the given ground Y; no heightmap is read here.
        BlockPos base = ground.above(6);
        BlockState hull = Blocks.IRON_BLOCK.defaultBlockState();
        BlockState bone = Blocks.IRON_BLOCK.defaultBlockState();
        // Clears from ground level (u = -6) up to u = 3, which removes only cells the rig or its
        // surroundings occupy.
        for (int r = -8; r <= 8; r++)
            for (int u = -6; u <= 3; u++) // airspace: trees/leaves cannot block the legs
                for (int f = -6; f <= 6; f++)
                    level.setBlock(at(base, right, facing, r, u, f),
                            Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        for (int r = -2; r <= 2; r++)
            for (int f = -4; f <= 4; f++)
                level.setBlock(at(base, right, facing, r, 0, f), hull, Block.UPDATE_ALL);
        // The hull is at u = 0, so the core sits on top of it, near the back at f = -2.
        BlockPos core = at(base, right, facing, 0, 1, -2);
        if (kind == Core.ALLAY) {
            allayVessel(level, core, facing);
        } else {
            level.setBlock(core, ModContent.CONNECTOR_BLOCK.get().defaultBlockState()
                    .setValue(SimpleFacingBlock.FACING, facing), Block.UPDATE_ALL);
            // Its own Allay, corded to the Connector at build time:
            if (kind == Core.CONNECTOR_WITH_ALLAY)
                allayVessel(level, at(base, right, facing, 0, 1, 2), facing, core);
        }
        if (redstone) {
            // This is the cell directly in front of the core.
            level.setBlock(at(base, right, facing, 0, 1, -1), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        }
        if (levers) {
            BlockState lever = ModContent.SIGNAL_LEVER.get().defaultBlockState()
                    .setValue(SignalLeverBlock.FACE, AttachFace.FLOOR)
                    .setValue(SignalLeverBlock.FACING, facing);
            // The front lever shares the redstone block's cell, so it is placed only when there is
            // no redstone block.
            if (!redstone) level.setBlock(at(base, right, facing, 0, 1, -1), lever, Block.UPDATE_ALL);
            level.setBlock(at(base, right, facing, -1, 1, -2), lever, Block.UPDATE_ALL);
            level.setBlock(at(base, right, facing, 1, 1, -2), lever, Block.UPDATE_ALL);
        }
        // The order of legs decides the hub port: f -3 right/left get ports 0/1, f 0 gets 2/3, f 3
        // gets 4/5.
        List<List<BlockPos>> legs = new ArrayList<>();
        for (int f : new int[]{-3, 0, 3}) {
            for (int side : new int[]{1, -1}) {
                Direction outward = side > 0 ? right : right.getOpposite();
                List<BlockPos> joints = new ArrayList<>();
                joints.add(joint(level, at(base, right, facing, 2 * side, -1, f),
                        Direction.DOWN, JointMode.SWIVEL));
                joints.add(joint(level, at(base, right, facing, 2 * side, -2, f),
                        outward, JointMode.HINGE));
                for (int k = 3; k <= 5; k++)
                    level.setBlock(at(base, right, facing, k * side, -2, f), bone, Block.UPDATE_ALL);
                joints.add(joint(level, at(base, right, facing, 6 * side, -2, f),
                        Direction.DOWN, JointMode.HINGE));
                for (int u = -3; u >= -5; u--)
                    level.setBlock(at(base, right, facing, 6 * side, u, f), bone, Block.UPDATE_ALL);
                level.setBlock(at(base, right, facing, 6 * side, -6, f),
                        ModContent.CLAW_FOOT.get().defaultBlockState(), Block.UPDATE_ALL);
                legs.add(joints);
            }
        }
        // Only the Connector core wires ports; an Allay-only brain needs none.
        if (level.getBlockEntity(core) instanceof ConnectorBlockEntity hub
                && !(hub instanceof AllayVesselBlockEntity)) {
            int port = 0;
            for (List<BlockPos> leg : legs) {
                // hub → swivel → knee → ankle per leg, one hub port per leg
                BlockEntity from = hub;
                // The hub's output is this leg's port; after the first hop each joint sends from
                // port 1 into the next joint's port 0.
                int out = port++;
                for (BlockPos j : leg) {
                    BlockEntity to = level.getBlockEntity(j);
                    // If a joint has no block entity, the rest of that leg stays uncorded.
                    if (to == null) break;
                    CordLinks.connect(from, out, to, 0);
                    from = to;
                    out = 1;
                }
            }
        }
        return core;
    }

    public static Component buildSpider(ServerLevel level, BlockPos ground, Direction facing) {
        // Always with levers and without the redstone block.
        return BuiltLegAssembler.assemble(level, placeSpider(level, ground, facing, false, true));
    }

    private static BlockPos joint(ServerLevel level, BlockPos at, Direction towardsChild, JointMode mode) {
        level.setBlock(at, ModContent.LEG_JOINT.get().defaultBlockState()
                .setValue(LegJointBlock.FACING, towardsChild), Block.UPDATE_ALL);
        // The mode is kept only if the placed block has a LegJointBlockEntity.
        if (level.getBlockEntity(at) instanceof LegJointBlockEntity j) j.setJointMode(mode);
        return at;
    }

    /**
     * Same offsets as Builder.at: r along right, u upward, f along facing.
     */
    private static BlockPos at(BlockPos base, Direction right, Direction facing, int r, int u, int f) {
        return base.relative(right, r).above(u).relative(facing, f);
    }
}
