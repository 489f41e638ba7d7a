/*
 * Client-to-server step change to one leg joint's rest offset. The handler runs on the server
 * thread and checks the held item, the distance and the block entity type. It then applies the
 * clamped step and, only if the stored offset moved, flags the legs as edited and plays a click.
 */
package dev.torbevia.network;

import dev.torbevia.ModContent;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.ryanhcode.sable.Sable;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Nudges a built leg joint's rest angle by at most 15 degrees per packet, routed through
 * {@link LegJointBlockEntity#setRestOffset}. The Leg Positioner must be held and the joint
 * within 10 blocks.
 */
public record JointPosePayload(BlockPos pos, int degrees) implements CustomPacketPayload {

    public static final Type<JointPosePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "joint_pose"));

    /**
     * Wire order is position then degrees, and the constructor must take them in that same order.
     */
    public static final StreamCodec<ByteBuf, JointPosePayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, JointPosePayload::pos,
            ByteBufCodecs.VAR_INT, JointPosePayload::degrees,
            JointPosePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(JointPosePayload msg, IPayloadContext ctx) {
        // Deferred to the main server thread because it reads and writes block entities.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player) || !ModContent.holding(player, ModContent.LEG_POSITIONER)) return;
            // 100 is a 10-block radius squared.
            if (Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(), Vec3.atCenterOf(msg.pos)) > 100) return;
            if (!(player.level().getBlockEntity(msg.pos) instanceof LegJointBlockEntity joint)) return;
            int before = joint.restOffset();
            // The request is clamped to [-15, 15] before it is added, so degrees 40 at offset 10
            // asks for 25.
            int after = joint.setRestOffset(before + Math.max(-15, Math.min(15, msg.degrees)));
            // An unchanged result skips both the edit flag and the sound.
            if (after == before) return;
            BuiltLegAssembler.markEdited();
            // Pitch rises with the new offset: an offset of 20 gives 1.4 + 20/200 = 1.5.
            player.level().playSound(null, msg.pos, SoundEvents.UI_BUTTON_CLICK.value(),
                    SoundSource.BLOCKS, 0.25f, 1.4f + (float) after / 200f);
        });
    }
}
