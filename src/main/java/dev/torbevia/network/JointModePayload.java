/*
 * Packet a client sends to cycle a leg joint's mode, carrying the position and a signed step as a
 * var-int. On the main thread, handle requires the limb positioner in either hand, a distance
 * within 10 blocks measured with sublevels counted, and a LegJointBlockEntity at the position.
 * Only the step's sign matters. A modal joint advances its JointMode, and any other joint its
 * LimbMode, wrapping at both ends of the enum. The new mode's translated name is then shown in the
 * action bar under the matching label, and a click sound plays.
 */
package dev.torbevia.network;

import dev.torbevia.ModContent;
import dev.torbevia.content.JointMode;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.LimbMode;
import dev.ryanhcode.sable.Sable;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: step a leg joint's mode one notch up (step ≥ 0) or down
 * (step &lt; 0). A modal joint cycles its joint mode, any other its limb mode.
 *
 * The server re-checks that the player holds the limb positioner and is close
 * enough to the joint.
 */
public record JointModePayload(BlockPos pos, int step) implements CustomPacketPayload {

    public static final Type<JointModePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("let_it_walk", "joint_mode"));

    public static final StreamCodec<ByteBuf, JointModePayload> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, JointModePayload::pos,
        ByteBufCodecs.VAR_INT, JointModePayload::step,
        JointModePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(JointModePayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // must actually be holding the item assigned to step the config
            if (!player.isHolding(ModContent.LIMB_POSITIONER.get())) return;
            if (Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(),
                Vec3.atCenterOf(msg.pos)) > 10.0D * 10.0D) return;
            if (!(player.level().getBlockEntity(msg.pos) instanceof LegJointBlockEntity joint)) return;
            // Any size of step moves exactly one notch, and a step of 0 counts as upward.
            int dir = msg.step >= 0 ? 1 : -1;
            // Holds the new mode's translated name so both branches can share the message built
            // below.
            net.minecraft.network.chat.Component value;
            // modal() decides which enum is cycled here, and it is asked again when picking the
            // label below.
            if (joint.modal()) {
                JointMode[] all = JointMode.values();
                // floorMod keeps the index in range when stepping down from the first value. With
                // 4 modes at ordinal 0 and dir -1, floorMod(-1, 4) = 3 selects the last mode,
                // whereas -1 % 4 would be -1 and index out of bounds. Stepping up from the last
                // value likewise wraps to 0.
                JointMode next = all[Math.floorMod(joint.jointMode().ordinal() + dir, all.length)];
                joint.setJointMode(next);
                value = net.minecraft.network.chat.Component.translatable(next.getTranslationKey());
            } else {
                LimbMode[] all = LimbMode.values();
                // The same wraparound applies to limb modes: ordinal + dir is wrapped by the
                // number of LimbMode values.
                LimbMode next = all[Math.floorMod(joint.limbMode().ordinal() + dir, all.length)];
                joint.setLimbMode(next);
                value = net.minecraft.network.chat.Component.translatable(next.getTranslationKey());
            }
            // Show the new mode in the action bar.
            player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable(
                        joint.modal() ? "let_it_walk.joint_mode" : "let_it_walk.limb_mode")
                    .withStyle(net.minecraft.ChatFormatting.GRAY)
                    .append(net.minecraft.network.chat.Component.literal(": ")
                        .withStyle(net.minecraft.ChatFormatting.GRAY))
                    .append(value.copy().withStyle(net.minecraft.ChatFormatting.WHITE)),
                true);
            // The click plays at the joint for all nearby players, including the sender.
            player.level().playSound(null, msg.pos, net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.3f, 1.3f);
        });
    }
}
