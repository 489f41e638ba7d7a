// Stand-in for NeoForge: a server player with no client behind it (FakePlayer).
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Overrides nothing here; NeoForge's fake player ignores messages, stats and damage.
 */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) { super(level.getServer(), level, profile); }
}
