package dev.torbevia.network;

import dev.torbevia.ModContent;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.walker.BuiltLeg;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.ryanhcode.sable.Sable;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sets the rest angles of all joints of one assembled leg of a walker; {@code degrees} holds one
 * value per joint, keyed by the live leg's joint index.
 */
public record LimbPosePayload(BlockPos core, int leg, List<Integer> degrees) implements CustomPacketPayload {

    public static final Type<LimbPosePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "limb_pose"));

    /** Most joint angles one packet may carry. */
    private static final int MAX_DEGREES = 32;

    /**
     * Decoding rejects a list longer than MAX_DEGREES.
     */
    public static final StreamCodec<ByteBuf, LimbPosePayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, LimbPosePayload::core,
            ByteBufCodecs.VAR_INT, LimbPosePayload::leg,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MAX_DEGREES)), LimbPosePayload::degrees,
            LimbPosePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(LimbPosePayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)
                    || !player.isHolding(ModContent.LIMB_POSITIONER.get())) return;
            // 48 * 48 = 2304, so the core must be within 48 blocks.
            if (Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(), Vec3.atCenterOf(msg.core)) > 48 * 48)
                return;
            WalkerCoreBlockEntity core = WalkerCoreBlockEntity.at(player.level(), msg.core);
            // No walker core at that position means nothing to pose.
            if (core == null) return;
            apply(core, msg.leg, msg.degrees);
        });
    }

    /**
     * Writes the angles to the leg's joints by index, each joint found at the block containing its
     * {@code parentPlot}; joints sharing a body take the second rest offset. Rejects a missing
     * level, an out-of-range leg or a count that doesn't match the leg's joints. Returns whether
     * any offset changed.
     */
    public static boolean apply(WalkerCoreBlockEntity core, int leg, List<Integer> degrees) {
        // The leg index comes from the client and must name an existing leg.
        if (core.getLevel() == null || leg < 0 || leg >= core.legs.size()) return false;
        BuiltLeg built = core.legs.get(leg).built;
        // The count must match exactly, so a short or long list changes nothing; an empty list
        // only passes for a leg with no joints.
        if (built.joints.size() != degrees.size()) return false;
        boolean changed = false;
        for (int k = 0; k < built.joints.size(); k++) {
            BlockPos at = BlockPos.containing(built.joints.get(k).parentPlot);
            // A joint whose block entity is gone is skipped, and the remaining joints are still
            // written.
            if (!(core.getLevel().getBlockEntity(at) instanceof LegJointBlockEntity joint)) continue;
            int deg = degrees.get(k);
            // A joint that shares a body with another keeps its angle in the second offset, so the
            // two don't overwrite each other.
            if (built.sharesBody(k)) {
                int before = joint.restOffset2();
                changed |= before != joint.setRestOffset2(deg);
            } else {
                int before = joint.restOffset();
                changed |= before != joint.setRestOffset(deg);
            }
        }
        // The edit is marked once for the whole leg, and only if some offset really changed.
        if (changed) BuiltLegAssembler.markEdited();
        return changed;
    }
}
