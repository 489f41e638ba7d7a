/*
 * Packet a client sends to cut a cord from a block's port, encoded as the position followed by the
 * port as a var-int. handle defers work to the main thread through enqueueWork. It quietly drops
 * the request unless the sender is a non-spectator server player holding some cord kind, within 24
 * blocks measured with sublevels counted. It then resolves the block entity through CordLinks,
 * needs a cord on that port and a successful cut, and refunds one cord item outside creative mode.
 * A break sound plays for everyone nearby.
 */
package dev.torbevia.network;

import dev.torbevia.ModContent;
import dev.torbevia.content.CordItem;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: cut the cord off the given port and hand a cord item back
 *  to the player unless they are in creative. */
public record CordCutPayload(BlockPos end, int port) implements CustomPacketPayload {

    public static final Type<CordCutPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("let_it_walk", "cord_cut"));

    public static final StreamCodec<ByteBuf, CordCutPayload> STREAM_CODEC = StreamCodec
        .composite(BlockPos.STREAM_CODEC, CordCutPayload::end, ByteBufCodecs.VAR_INT,
            CordCutPayload::port, CordCutPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CordCutPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (player.isSpectator() || CordItem.heldKind(player) == null) return;
            // The squared distance is compared with 24 * 24 = 576, so no square root is needed.
            if (Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(),
                Vec3.atCenterOf(msg.end)) > 24.0D * 24.0D) return;

            net.minecraft.world.level.block.entity.BlockEntity be =
                CordLinks.at(player.level(), msg.end);
            // An empty port is rejected before the cut is tried. The cut's own result is then
            // checked too, so a failed cut hands out no item and plays no sound.
            if (be == null || CordLinks.cord(be, msg.port) == null) return;
            if (!CordLinks.cut(be, msg.port)) return;

            if (!player.getAbilities().instabuild) {
                ItemStack back = new ItemStack(ModContent.CORD.get());
                // If the inventory has no room, the cord is dropped at the player instead of being
                // lost.
                if (!player.getInventory().add(back)) player.drop(back, false);
            }
            player.level().playSound(null, msg.end, SoundEvents.CHAIN_BREAK,
                SoundSource.BLOCKS, 0.8F, 1.0F);
        });
    }
}
