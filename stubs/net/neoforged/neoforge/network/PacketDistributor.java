// Stand-in for NeoForge: sends payloads, encoding and decoding each through its codec and calling its handler (PacketDistributor).
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** Glue: the running server, set by the stand-in start; payloads to the server come from its first player. */
    public static MinecraftServer server;

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player sender = server.getPlayerList().getPlayers().get(0);
        deliver(payload, sender, true);
        for (CustomPacketPayload p : payloads) deliver(p, sender, true);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(payload, player, false);
        for (CustomPacketPayload p : payloads) deliver(p, player, false);
    }

    /** Encodes into a Netty buffer and decodes a fresh payload; handlers of client-bound payloads run only with a client. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(T payload, Player player, boolean toServer) {
        var reg = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registration(payload.type().id());
        if (reg == null || (toServer ? !reg.toServer() : !reg.toClient()))
            throw new IllegalStateException("No " + (toServer ? "server" : "client") + "-bound payload registered as " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILTIN);
        reg.codec().encode(buf, payload);
        T received = reg.codec().decode(buf);
        if (!toServer && !FMLEnvironment.dist.isClient()) return;
        // The handler runs inside the send call here; NeoForge handles the payload later on the
        // receiving side.
        reg.handler().handle(received, new Context(player, toServer));
    }

    private record Context(Player player, boolean toServer) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            // Runs the work at once on the calling thread here; NeoForge queues it for the main
            // thread.
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void reply(CustomPacketPayload payload) { deliver(payload, player, !toServer); }
    }
}
