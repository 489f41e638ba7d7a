/*
 * Packet a client sends to aim a jet mount, with the position and signed yaw and pitch step counts
 * as var-ints. On the main thread, handle rejects players not holding the leg positioner or more
 * than 10 blocks away, measured with sublevels counted. It also rejects targets that are not a
 * JetMountBlockEntity with an attachment. Each step count is clamped to -12 to 12 and passed to
 * mount.aim, followed by a quiet click sound.
 */
package dev.torbevia.network;

import dev.torbevia.ModContent;
import dev.torbevia.content.JetMountBlockEntity;
import dev.ryanhcode.sable.Sable;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: aim a jet mount by the given yaw and pitch steps, one
 * {@link JetMountBlockEntity} nudge per step. The server re-checks that the
 * player holds the leg positioner.
 */
public record JetMountAimPayload(BlockPos pos, int yawSteps, int pitchSteps)
    implements CustomPacketPayload {

    public static final Type<JetMountAimPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("let_it_walk", "jet_mount_aim"));

    public static final StreamCodec<ByteBuf, JetMountAimPayload> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, JetMountAimPayload::pos,
            ByteBufCodecs.VAR_INT, JetMountAimPayload::yawSteps,
            ByteBufCodecs.VAR_INT, JetMountAimPayload::pitchSteps,
            JetMountAimPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(JetMountAimPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // trust, but verify: only act if the player still holds the positioner
            if (!ModContent.holding(player, ModContent.LEG_POSITIONER)) {
                return;
            }
            // Squared distance against 10 * 10 = 100; this reach is shorter than the 24 blocks the
            // cord packets allow.
            if (Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(),
                Vec3.atCenterOf(msg.pos)) > 10.0D * 10.0D) return;
            BlockEntity be = player.level().getBlockEntity(msg.pos);
            // A mount with attachment NONE is left unaimed and plays no sound.
            if (!(be instanceof JetMountBlockEntity mount)
                || mount.attachment() == JetMountBlockEntity.Attachment.NONE) return;
            // Each axis is clamped on its own: yaw 20 with pitch -30 becomes aim(12, -12), while
            // yaw 5 passes unchanged.
            mount.aim(Math.max(-12, Math.min(12, msg.yawSteps)),
                Math.max(-12, Math.min(12, msg.pitchSteps)));
            // The sound has no excluded player, so the sender hears it too.
            player.level().playSound(null, msg.pos, net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.25f, 1.6f);
        });
    }
}
