// Stand-in for NeoForge: fired before and after each server tick (ServerTickEvent).
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    /**
     * Both arguments are dropped here; NeoForge keeps them for getServer() and hasTime().
     */
    protected ServerTickEvent(BooleanSupplier haveTime, MinecraftServer server) {}

    public static class Pre extends ServerTickEvent {
        public Pre(BooleanSupplier haveTime, MinecraftServer server) { super(haveTime, server); }
    }

    public static class Post extends ServerTickEvent {
        public Post(BooleanSupplier haveTime, MinecraftServer server) { super(haveTime, server); }
    }
}
