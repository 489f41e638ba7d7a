/*
 * Packet a client sends to recolour the cord on a block's port, encoded as the position and a
 * var-int port. On the main thread, handle rejects spectators and players more than 24 blocks
 * away, measured with sublevels counted. It takes a dye from the main hand or else the off hand,
 * converts it to an RGB colour and asks CordLinks to apply it. Only after a successful dye does it
 * shrink that same hand stack and play the dye sound.
 */
package dev.torbevia.network;

import dev.torbevia.content.CordLinks;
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
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: dye the cord off the given port with the dye the player
 *  holds, spending one dye unless in creative. */
public record CordDyePayload(BlockPos end, int port) implements CustomPacketPayload {

    public static final Type<CordDyePayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("let_it_walk", "cord_dye"));

    public static final StreamCodec<ByteBuf, CordDyePayload> STREAM_CODEC = StreamCodec
        .composite(BlockPos.STREAM_CODEC, CordDyePayload::end, ByteBufCodecs.VAR_INT,
            CordDyePayload::port, CordDyePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CordDyePayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (player.isSpectator()) return;
            if (Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(),
                Vec3.atCenterOf(msg.end)) > 24.0D * 24.0D) return;

            // Use the dye from the main hand, else from the off hand.
            ItemStack stack = player.getMainHandItem();
            // The main hand wins whenever it holds a dye, even if the off hand also holds one.
            if (!(stack.getItem() instanceof DyeItem)) stack = player.getOffhandItem();
            if (!(stack.getItem() instanceof DyeItem dye)) return;

            net.minecraft.world.level.block.entity.BlockEntity be =
                CordLinks.at(player.level(), msg.end);
            // Masking keeps the low 24 bits, so 0xFF112233 becomes 0x112233 and any alpha byte is
            // ignored when comparing with the stored colour.
            int colour = dye.getDyeColor().getTextureDiffuseColor() & 0xFFFFFF;
            // Re-dyeing to the same colour is refused, so no dye is spent.
            if (be == null || CordLinks.colour(be, msg.port) == colour) return;
            // A failed dye returns before the stack is shrunk, so the player keeps the dye.
            if (!CordLinks.dye(be, msg.port, colour)) return;

            // stack is the hand stack selected above, so the dye is taken from the hand it came
            // from.
            if (!player.getAbilities().instabuild) stack.shrink(1);
            player.level().playSound(null, msg.end, SoundEvents.DYE_USE,
                SoundSource.PLAYERS, 1.0F, 1.0F);
        });
    }
}
