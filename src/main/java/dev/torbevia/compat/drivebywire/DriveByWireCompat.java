/*
 * Connects the Pilot Controls to Drive-by-Wire's wire network. keys writes every channel from a
 * key word and stamps the game time in LAST. expire runs after each level tick, switches off all
 * channels of any source last stamped more than STALE ticks ago, and forgets that source. init
 * must run once to register the channels and the tick listener.
 */
package dev.torbevia.compat.drivebywire;

import dev.torbevia.ModContent;
import dev.torbevia.content.PilotControlsBlockEntity;

import drivebywire.api.WireNetwork;
import drivebywire.api.WireSources;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Drive-by-Wire integration: the Pilot Controls are a wire source whose channels carry the
 * pilot's redstone keys. A pilot sends every tick, and nothing tells the controls when they stop,
 * so channels not renewed within {@link #STALE} ticks go off again.
 */
public final class DriveByWireCompat {

    /** Channel names, in the order of {@link PilotControlsBlockEntity#REDSTONE_KEYS}. */
    private static final String[] CHANNELS = {"let_it_walk.wire.right_click", "let_it_walk.wire.left_click",
            "let_it_walk.wire.drop", "let_it_walk.wire.inventory"};

    /** Ticks without a pilot packet after which the channels go off; the walker drops stale input
     *  after the same time. */
    private static final long STALE = 10;

    /** When each source last heard from its pilot, by level. */
    private static final Map<Level, Map<BlockPos, Long>> LAST = new WeakHashMap<>();

    private DriveByWireCompat() {}

    public static void init() {
        // Named by id: the block is not registered yet when the mod is constructed.
        WireSources.register(ModContent.PILOT_CONTROLS.getId(), Arrays.asList(CHANNELS));
        // Runs after every level's tick, and each level is checked against its own map.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> expire(e.getLevel()));
    }

    public static boolean isSource(Block block) {
        return WireSources.isSource(block);
    }

    /** The pilot's keys at the source at {@code pos}: each redstone key's channel is 15 while held. */
    public static void keys(Level level, BlockPos pos, int keys) {
        WireNetwork net = WireNetwork.get(level);
        for (int i = 0; i < CHANNELS.length; i++) {
            // The mask REDSTONE_KEYS[i] pairs with CHANNELS[i]. A word with only the drop bit set
            // gives drop 15 and the other three channels 0.
            net.setSignal(pos, CHANNELS[i], (keys & PilotControlsBlockEntity.REDSTONE_KEYS[i]) != 0 ? 15 : 0);
        }
        // The position is stored as an immutable copy because it is a map key. The outer
        // WeakHashMap holds levels weakly, so an entry goes once nothing else refers to its level.
        LAST.computeIfAbsent(level, k -> new HashMap<>()).put(pos.immutable(), level.getGameTime());
    }

    /** Wires {@code channel} of the source to the {@code face} of {@code target}. */
    public static void connect(Level level, BlockPos source, BlockPos target, Direction face, String channel) {
        WireNetwork.get(level).connect(source, channel, target, face);
    }

    /** The source's channels that are on, with their strength. */
    public static Map<String, Integer> signals(Level level, BlockPos source) {
        return WireNetwork.get(level).signals(source);
    }

    private static void expire(Level level) {
        // No source in this level has heard from a pilot, so there is nothing to expire.
        Map<BlockPos, Long> last = LAST.get(level);
        if (last == null) return;
        for (Iterator<Map.Entry<BlockPos, Long>> it = last.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<BlockPos, Long> e = it.next();
            // A source last heard at tick 100 is kept through tick 110, where the difference is
            // 10, and switched off at tick 111.
            if (level.getGameTime() - e.getValue() <= STALE) continue;
            // Removed through the iterator, so the map can change while it is walked.
            it.remove();
            off(level, e.getKey());
        }
    }

    /** All channels of the source off. */
    private static void off(Level level, BlockPos pos) {
        // Writes 0 to every channel, including any already off.
        WireNetwork net = WireNetwork.get(level);
        for (String channel : CHANNELS) net.setSignal(pos, channel, 0);
    }
}
