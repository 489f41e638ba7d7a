// Stand-in for Minecraft 1.21.1: who runs a command, where, with which permission (CommandSourceStack).
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    // Every message a command sends is kept here and handed to SINK when it is set.
    public static Consumer<Component> SINK;
    public final List<Component> messages = new ArrayList<>();

    private final Entity entity;
    private final int permission;

    /**
     * Position, level and server are not kept, unlike the game's.
     */
    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permission, MinecraftServer server) {
        this.entity = entity; this.permission = permission;
    }

    public Entity getEntity() { return entity; }
    public boolean hasPermission(int level) { return permission >= level; }

    /**
     * Broadcast is ignored; the game may then also tell operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { send(message.get()); }
    public void sendFailure(Component message) { send(message); }
    private void send(Component c) {
        messages.add(c);
        if (SINK != null) SINK.accept(c);
    }
}
