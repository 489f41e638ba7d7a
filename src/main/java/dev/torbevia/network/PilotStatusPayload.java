/*
 * Reports four values about the piloted walker back to the client, and the handler queues them to
 * PilotInput.status on the client thread. WalkerControlPayload.apply builds one after each control
 * packet it accepts. It fills it from the walker it resolved, or sends found false with the rest
 * zeroed when no walker resolved.
 */
package dev.torbevia.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the state of the walker the pilot is steering, sent back for every
 * {@link WalkerControlPayload}. It is the same status the Pilot Controls block mirrors through its
 * block entity data, so a remote or panel pilot's HUD can show it too.
 *
 * @param found   whether the station is linked to a walker that is loaded
 * @param powered whether that walker has power (its shaft turns)
 * @param rpm     the walker's drive speed in RPM, which caps its gears
 * @param jetJump whether a jet jump is in progress
 */
public record PilotStatusPayload(boolean found, boolean powered, int rpm, boolean jetJump)
        implements CustomPacketPayload {

    public static final Type<PilotStatusPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "pilot_status"));

    /**
     * Fields are written and read in declaration order. rpm is a variable-length int, so speeds
     * from 0 to 127 take one byte.
     */
    public static final StreamCodec<ByteBuf, PilotStatusPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, PilotStatusPayload::found,
            ByteBufCodecs.BOOL, PilotStatusPayload::powered,
            ByteBufCodecs.VAR_INT, PilotStatusPayload::rpm,
            ByteBufCodecs.BOOL, PilotStatusPayload::jetJump,
            PilotStatusPayload::new);

    /** No walker to report: the station is unlinked or its walker is not loaded. */
    public static final PilotStatusPayload NONE = new PilotStatusPayload(false, false, 0, false);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PilotStatusPayload msg, IPayloadContext ctx) {
        // The client class is named only inside the lambda, so a dedicated server never loads it.
        ctx.enqueueWork(() -> dev.torbevia.client.PilotInput.status(msg));
    }
}
