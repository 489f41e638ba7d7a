// Stand-in for Minecraft 1.21.1: the player this client controls (LocalPlayer).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, BlockPos pos, GameProfile profile) { super(level, pos, profile); }
}
