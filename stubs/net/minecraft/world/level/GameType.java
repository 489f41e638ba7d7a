// Stand-in for Minecraft 1.21.1: the game modes (GameType).
package net.minecraft.world.level;

public enum GameType {
    /**
     * Minecraft also has ADVENTURE.
     */
    SURVIVAL, CREATIVE, SPECTATOR;
}
