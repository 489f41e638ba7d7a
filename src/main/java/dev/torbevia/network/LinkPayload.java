/*
 * Server handling of cord link edits between numbered points on block entities. Each request is
 * gated on the held item and on point a being within reach and already linked. A remove request
 * then cuts and clears that point. A join request also checks point b, then either parts the two
 * points if they report the same cord id or connects them when CordLinks allows it. Every outcome
 * that changes something plays a sound.
 */
package dev.torbevia.network;

import dev.torbevia.ModContent;
import dev.torbevia.content.CordLinks;
import dev.ryanhcode.sable.Sable;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Cord links (see {@link CordLinks}) made with the Amethyst Kammerton: joining two linked points
 * connects them, joining two that already share a cord parts them, and {@code remove} takes the
 * link off a point and refunds an Amethyst Link. Both points must be within {@link #REACH}.
 */
public record LinkPayload(boolean remove, BlockPos a, int pa, BlockPos b, int pb) implements CustomPacketPayload {

    public static final Type<LinkPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "link"));

    public static final StreamCodec<ByteBuf, LinkPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, LinkPayload::remove,
            BlockPos.STREAM_CODEC, LinkPayload::a,
            ByteBufCodecs.VAR_INT, LinkPayload::pa,
            BlockPos.STREAM_CODEC, LinkPayload::b,
            ByteBufCodecs.VAR_INT, LinkPayload::pb,
            LinkPayload::new);

    /**
     * Measured in blocks; near compares against its square, 576.
     */
    public static final double REACH = 24;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(LinkPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player) || player.isSpectator()) return;
            boolean tuning = player.isHolding(ModContent.AMETHYST_KAMMERTON.get());
            // The Kammerton allows both actions, while holding only an Amethyst Link allows just
            // remove.
            if (!tuning && !(msg.remove && player.isHolding(ModContent.AMETHYST_LINK.get()))) return;
            BlockEntity a = near(player, msg.a);
            if (a == null || !CordLinks.linked(a, msg.pa)) return;
            if (msg.remove) {
                CordLinks.cut(a, msg.pa);
                CordLinks.setLinked(a, msg.pa, false);
                // Creative players get no refund; for everyone else, a full inventory means the
                // link is dropped at the player.
                if (!player.getAbilities().instabuild) {
                    ItemStack back = new ItemStack(ModContent.AMETHYST_LINK.get());
                    if (!player.getInventory().add(back)) player.drop(back, false);
                }
                player.level().playSound(null, msg.a, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.BLOCKS, 0.9f, 1.2f);
                return;
            }
            BlockEntity b = near(player, msg.b);
            // Point b must be a different block entity and also linked, which rules out linking a
            // block to itself.
            if (b == null || b == a || !CordLinks.linked(b, msg.pb)) return;
            UUID ida = CordLinks.cord(a, msg.pa);
            // A null id on point a never matches, so only two points on the same cord are parted,
            // and only a's side is cut.
            if (ida != null && ida.equals(CordLinks.cord(b, msg.pb))) {
                CordLinks.cut(a, msg.pa);
                player.displayClientMessage(Component.translatable("let_it_walk.link.parted"), true);
                player.level().playSound(null, msg.b, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS, 0.9f, 0.8f);
                return;
            }
            // A refused join leaves both points unchanged and only reports the refusal.
            if (!CordLinks.canConnect(a, msg.pa, b, msg.pb)) {
                player.displayClientMessage(Component.translatable("let_it_walk.link.cannot"), true);
                return;
            }
            CordLinks.connect(a, msg.pa, b, msg.pb);
            player.displayClientMessage(Component.translatable("let_it_walk.link.joined"), true);
            player.level().playSound(null, msg.b, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.0f, 1.2f);
        });
    }

    /**
     * Returns null when pos is beyond REACH; otherwise it returns whatever CordLinks.at finds
     * there, which the callers also null-check.
     */
    private static BlockEntity near(ServerPlayer player, BlockPos pos) {
        if (Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(), Vec3.atCenterOf(pos))
                > REACH * REACH) return null;
        return CordLinks.at(player.level(), pos);
    }
}
