package dev.torbevia.network;

import dev.torbevia.content.ControlDeskBlockEntity;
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

/** Client → server: store one desk button's assignment (or clear it, when the
 *  value is empty). */
public record DeskPortPayload(BlockPos pos, String module, String value, int slot)
    implements CustomPacketPayload {

    public static final Type<DeskPortPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("let_it_walk", "desk_port"));

    public static final StreamCodec<ByteBuf, DeskPortPayload> STREAM_CODEC = StreamCodec
        .composite(BlockPos.STREAM_CODEC, DeskPortPayload::pos,
            ByteBufCodecs.STRING_UTF8, DeskPortPayload::module,
            ByteBufCodecs.STRING_UTF8, DeskPortPayload::value,
            ByteBufCodecs.VAR_INT, DeskPortPayload::slot,
            DeskPortPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DeskPortPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (player.isSpectator()) return;
            // Must be within 12 blocks of the desk.
            if (Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(),
                Vec3.atCenterOf(msg.pos)) > 12.0D * 12.0D) return;

            if (!(player.level().getBlockEntity(msg.pos) instanceof ControlDeskBlockEntity desk)) return;

            var module = desk.getModule(msg.module);
            String value = msg.value.isEmpty() ? null : msg.value;
            if (module == null) return;
            // The arm entry is only valid for a joystick module.
            boolean arm = "\u0002arm".equals(value)
                && ControlDeskBlockEntity.isJoystick(module);
            if (!ControlDeskBlockEntity.values(module).contains(value) && !arm) return;

            desk.assignSlot(ControlDeskBlockEntity.source(msg.module, value),
                Math.max(0, Math.min(desk.slots(), msg.slot)));
        });
    }
}
