/*
 * Packet a client sends to change a cord's length, carrying the position, the port and a signed
 * step count as var-ints. On the main thread, handle requires a held cord and a distance within 24
 * blocks, measured with sublevels counted. It then resolves the block entity and needs a cord on
 * the given port. It clamps the steps and passes them to CordLinks.lengthen, which returns the new
 * slack. That slack is mapped onto the MIN_SLACK to MAX_SLACK range as a whole percentage and sent
 * back to the player.
 */
package dev.torbevia.network;

import dev.torbevia.content.CordItem;
import dev.torbevia.content.CordLinks;
import dev.ryanhcode.sable.Sable;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: lengthen or shorten the cord off the given port by a few
 *  steps, and show the player the resulting slack as a percentage. */
public record CordLengthPayload(BlockPos end, int port, int steps) implements CustomPacketPayload {

    public static final Type<CordLengthPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("let_it_walk", "cord_length"));

    public static final StreamCodec<ByteBuf, CordLengthPayload> STREAM_CODEC = StreamCodec
        .composite(BlockPos.STREAM_CODEC, CordLengthPayload::end, ByteBufCodecs.VAR_INT,
            CordLengthPayload::port, ByteBufCodecs.VAR_INT, CordLengthPayload::steps,
            CordLengthPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CordLengthPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // Only a player holding a cord may adjust one.
            if (CordItem.heldKind(player) == null) return;
            // Squared distance against 24 * 24 = 576.
            if (Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(),
                Vec3.atCenterOf(msg.end)) > 24.0D * 24.0D) return;

            net.minecraft.world.level.block.entity.BlockEntity be =
                CordLinks.at(player.level(), msg.end);
            // A missing block entity or an empty port ends the request with no message.
            if (be == null || CordLinks.cord(be, msg.port) == null) return;

            // At most three steps per packet.
            int steps = Math.max(-3, Math.min(3, msg.steps));
            // A request of 7 steps arrives here as 3, and -5 as -3, since the clamp above caps
            // each packet.
            float slack = CordLinks.lengthen(be, msg.port, steps);
            // The percentage is the linear position of slack between the bounds, rounded. Slack at
            // MIN_SLACK shows 0%, at MAX_SLACK 100%, and exactly halfway 50%. Slack outside the
            // bounds would give values below 0 or above 100.
            int percent = Math.round(100.0F * (slack - CordLinks.MIN_SLACK) / (CordLinks.MAX_SLACK - CordLinks.MIN_SLACK));
            // Shown in the action bar.
            player.displayClientMessage(Component.translatable("let_it_walk.cord.length")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(" " + percent + "%").withStyle(ChatFormatting.WHITE)),
                true);
        });
    }
}
