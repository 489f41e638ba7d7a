/*
 * Sends the lit block positions of an assembly in progress to the client, where
 * AssemblyShowClient.show takes them. The codec wraps the BlockPos codec in two list layers. Each
 * inner list therefore travels as its own count-prefixed run inside the outer list.
 */
package dev.torbevia.network;

import dev.torbevia.client.AssemblyShowClient;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client: the parts of a structure being assembled that are lit so far, hull first,
 * then one entry per leg or arm. Sent every tick while the show runs.
 */
public record AssemblyShowPayload(List<List<BlockPos>> parts) implements CustomPacketPayload {

    public static final Type<AssemblyShowPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "assembly_show"));

    /**
     * The outer list keeps its order on the wire, so index 0 stays the hull and the limb entries
     * keep their order.
     */
    public static final StreamCodec<ByteBuf, AssemblyShowPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()).apply(ByteBufCodecs.list()), AssemblyShowPayload::parts,
            AssemblyShowPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AssemblyShowPayload msg, IPayloadContext ctx) {
        // The client class is named only inside the work, so a dedicated server never loads it.
        ctx.enqueueWork(() -> AssemblyShowClient.show(msg.parts()));
    }
}
