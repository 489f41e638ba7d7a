// Stand-in for NeoForge: base of the server start and stop events (ServerLifecycleEvent).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public abstract class ServerLifecycleEvent extends Event {
    /**
     * The server is discarded here; NeoForge's event keeps it for getServer().
     */
    protected ServerLifecycleEvent(MinecraftServer server) {}
}
