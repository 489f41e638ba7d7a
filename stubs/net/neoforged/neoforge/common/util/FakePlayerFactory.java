// Stand-in for NeoForge: hands out one fake player per level and profile (FakePlayerFactory).
package net.neoforged.neoforge.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private static final Map<List<Object>, FakePlayer> PLAYERS = new HashMap<>();

    private FakePlayerFactory() {}

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(List.of(level, profile), k -> new FakePlayer(level, profile));
    }
}
