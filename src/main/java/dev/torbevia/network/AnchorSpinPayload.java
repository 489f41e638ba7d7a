/*
 * Carries a bare request with no fields. The handler runs on the server thread through enqueueWork
 * and ignores anything that is not a server player, as well as spectators. It turns at most one
 * cord anchor: the first one found in InteractionHand order.
 */
package dev.torbevia.network;

import dev.torbevia.ModContent;
import dev.torbevia.content.CordAnchorItem;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: the R key turns the held cord anchor by a quarter. The client has only played
 * the click; the turn itself is {@link CordAnchorItem#turn}, and the item sync carries it back.
 */
public record AnchorSpinPayload() implements CustomPacketPayload {

    public static final Type<AnchorSpinPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "anchor_spin"));

    /**
     * StreamCodec.unit writes no bytes, and every decode yields the same empty payload instance.
     */
    public static final StreamCodec<ByteBuf, AnchorSpinPayload> STREAM_CODEC =
            StreamCodec.unit(new AnchorSpinPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AnchorSpinPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A spectator's press is dropped before any hand is looked at.
            if (!(ctx.player() instanceof ServerPlayer player) || player.isSpectator()) return;
            // The same order as the client's held(): the main hand wins when both hold an anchor.
            // A player holding none sent a stale key press, which turns nothing.
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = player.getItemInHand(hand);
                if (stack.is(ModContent.CORD_ANCHOR_ITEM.get())) {
                    CordAnchorItem.turn(stack);
                    // Returning here keeps an anchor in the off hand from turning as well.
                    return;
                }
            }
        });
    }
}
