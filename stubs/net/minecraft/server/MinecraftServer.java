// Stand-in for Minecraft 1.21.1: the server with its levels, players and commands (MinecraftServer); the start server drives its ticks.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private final List<ServerLevel> levels = new ArrayList<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final long[] tickTimesNanos = new long[100];
    private int tickCount;

    public MinecraftServer() {}

    // Glue: the start server adds its levels, the overworld first.
    public void addLevel(ServerLevel level) { levels.add(level); }
    // Glue: the start server counts each tick it ran and how long it took.
    public void advanceTick(long tickNanos) { tickTimesNanos[tickCount % tickTimesNanos.length] = tickNanos; tickCount++; }

    /**
     * Here this is the first level added, whatever its dimension, and it throws when none was
     * added; the game looks up the overworld key.
     */
    public ServerLevel overworld() { return levels.get(0); }
    @Nullable public ServerLevel getLevel(ResourceKey<Level> dimension) {
        for (ServerLevel level : levels) if (level.dimension().equals(dimension)) return level;
        return null;
    }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public long[] getTickTimesNanos() { return tickTimesNanos; }
}
