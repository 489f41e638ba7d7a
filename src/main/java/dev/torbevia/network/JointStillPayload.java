/*
 * Client-to-server toggle of an arm joint's still flag. On the server thread the handler requires
 * a server player holding the positioner within range and a joint that reports inArm. It then
 * flips the flag, shows an action-bar message and plays a lever click, and both reflect the new
 * state.
 */
package dev.torbevia.network;

import dev.torbevia.ModContent;
import dev.torbevia.content.LegJointBlockEntity;
import dev.ryanhcode.sable.Sable;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Toggles whether an arm joint swings or stays still. The Limb Positioner must be held and the
 * joint within 24 blocks.
 */
public record JointStillPayload(BlockPos pos) implements CustomPacketPayload {

    public static final Type<JointStillPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "joint_still"));

    public static final StreamCodec<ByteBuf, JointStillPayload> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, JointStillPayload::pos, JointStillPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(JointStillPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)
                    || !player.isHolding(ModContent.LIMB_POSITIONER.get())) return;
            // 24 * 24 = 576 is the squared range, so the limit is 24 blocks.
            if (Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(), Vec3.atCenterOf(msg.pos)) > 24 * 24)
                return;
            // Joints outside an arm are ignored, so non-arm joints are never toggled here.
            if (!(player.level().getBlockEntity(msg.pos) instanceof LegJointBlockEntity joint) || !joint.inArm()) return;
            joint.setStill(!joint.still());
            // The state is read after the flip: a joint that is now still shows swing_off in red,
            // and a swinging one shows swing_on in green; the true argument puts it on the action
            // bar.
            player.displayClientMessage(Component.translatable(joint.still()
                    ? "let_it_walk.arm.swing_off" : "let_it_walk.arm.swing_on")
                    .withStyle(joint.still() ? ChatFormatting.RED : ChatFormatting.GREEN), true);
            // The lower pitch marks the still state.
            player.level().playSound(null, msg.pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS,
                    0.5f, joint.still() ? 0.6f : 0.9f);
        });
    }
}
