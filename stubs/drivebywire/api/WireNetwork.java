// Stand-in for Drive-by-Wire: a level's wires, carrying each source's channel signals into the block faces wired to them (WireNetwork).
package drivebywire.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class WireNetwork {
    private static final Map<Level, WireNetwork> NETWORKS = new WeakHashMap<>();

    static {
        // A wire into a block's face reads, for that block, as a signal from its neighbour on that face.
        Level.signalHook = (level, pos, dir) -> {
            WireNetwork net = NETWORKS.get(level);
            return net == null ? 0 : net.into(pos, dir);
        };
    }

    private record Wire(BlockPos source, String channel, BlockPos target, Direction face) {}

    private final Level level;
    private final Map<BlockPos, Map<String, Integer>> signals = new HashMap<>();
    private final List<Wire> wires = new ArrayList<>();

    private WireNetwork(Level level) { this.level = level; }

    public static WireNetwork get(Level level) { return NETWORKS.computeIfAbsent(level, WireNetwork::new); }

    public void connect(BlockPos source, String channel, BlockPos target, Direction face) {
        Wire wire = new Wire(source.immutable(), channel, target.immutable(), face);
        wires.add(wire);
        notify(wire);
    }

    /** Sets a source's channel (0 = off); wired blocks are updated when it changes. */
    public void setSignal(BlockPos source, String channel, int strength) {
        Map<String, Integer> channels = signals.computeIfAbsent(source.immutable(), k -> new HashMap<>());
        int now = Math.max(0, Math.min(15, strength));
        Integer old = now > 0 ? channels.put(channel, now) : channels.remove(channel);
        if ((old == null ? 0 : old) == now) return;
        for (Wire wire : wires) if (wire.source.equals(source) && wire.channel.equals(channel)) notify(wire);
    }

    /** The source's channels that are on, with their strength. */
    public Map<String, Integer> signals(BlockPos source) { return new HashMap<>(signals.getOrDefault(source, Map.of())); }

    private int into(BlockPos pos, Direction dir) {
        int best = 0;
        for (Wire wire : wires) {
            if (wire.face == dir && wire.target.relative(dir).equals(pos))
                best = Math.max(best, signals.getOrDefault(wire.source, Map.of()).getOrDefault(wire.channel, 0));
        }
        return best;
    }

    private void notify(Wire wire) {
        level.neighborChanged(wire.target, level.getBlockState(wire.source).getBlock(), wire.target.relative(wire.face));
    }
}
