// Stand-in for Minecraft 1.21.1: the players on the server (PlayerList).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {}

    // Glue: the start server logs a player in.
    public void add(ServerPlayer player) { players.add(player); }
    public List<ServerPlayer> getPlayers() { return players; }
}
