// Stand-in for Minecraft 1.21.1: a player as the client sees it (AbstractClientPlayer).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    /**
     * Yaw is fixed at 0 here, where the game uses the level's spawn angle.
     */
    protected AbstractClientPlayer(ClientLevel level, BlockPos pos, GameProfile profile) { super(level, pos, 0f, profile); }
}
