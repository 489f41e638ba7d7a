// Stand-in for NeoForge: what a payload handler knows of the payload's arrival (IPayloadContext).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sender (on the server) or the receiver (on the client). */
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable work);

    void reply(CustomPacketPayload payload);
}
