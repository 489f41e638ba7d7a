// Stand-in for Create: the frequencies each player's linked controller holds pressed, and where (LinkedControllerServerHandler).
package com.simibubi.create.content.redstone.link.controller;

import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

public class LinkedControllerServerHandler {
    /** Held frequency pairs by player, each with the position it is sent from. */
    private static final Map<UUID, Map<Couple<Frequency>, BlockPos>> PRESSED = new HashMap<>();

    public static void receivePressed(LevelAccessor level, BlockPos pos, UUID player, List<Couple<Frequency>> frequencies, boolean pressed) {
        Map<Couple<Frequency>, BlockPos> held = PRESSED.computeIfAbsent(player, k -> new HashMap<>());
        for (Couple<Frequency> f : frequencies) {
            // Create expires held entries after a timeout and powers matching links; here they
            // persist until released and power nothing.
            if (pressed) held.put(f, pos.immutable());
            else held.remove(f);
        }
    }
}
