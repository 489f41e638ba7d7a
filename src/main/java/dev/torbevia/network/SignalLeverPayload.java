/*
 * Client-to-server request that sets a signal lever's power. On the server thread it rejects
 * spectators and positions more than 10 blocks away. It then reads the block state and passes the
 * requested power on only when the block there is a SignalLeverBlock.
 */
package dev.torbevia.network;

import dev.torbevia.content.SignalLeverBlock;
import dev.ryanhcode.sable.Sable;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Signal lever control: sets the power of a lever within 10 blocks of the player. */
public record SignalLeverPayload(BlockPos pos, int power) implements CustomPacketPayload {

    public static final Type<SignalLeverPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "signal_lever"));

    /**
     * Position is written before power, matching the constructor's argument order.
     */
    public static final StreamCodec<ByteBuf, SignalLeverPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SignalLeverPayload::pos,
            ByteBufCodecs.VAR_INT, SignalLeverPayload::power,
            SignalLeverPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SignalLeverPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player) || player.isSpectator()) return;
            // 100 is the squared 10-block limit.
            if (Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(), Vec3.atCenterOf(msg.pos)) > 100)
                return;
            BlockState state = player.level().getBlockState(msg.pos);
            if (state.getBlock() instanceof SignalLeverBlock lever) {
                // The current state and the player are passed along with the position and the
                // requested power.
                lever.setPower(state, player.level(), msg.pos, msg.power, player);
            }
        });
    }
}
