/*
 * Runs a short server-side show before a walker is assembled. begin checks the core through
 * BuiltLegAssembler.preview, records a Show in the shared SHOWS list, sends the first frame and
 * schedules step with WalkerDeferred. Each step advances the tick, sends the lit prefix of the
 * parts and schedules itself again. At SHOW_TICKS it removes the show, assembles and reports the
 * result. clear empties SHOWS, so steps still pending return at once.
 */
package dev.torbevia.walker;

import dev.torbevia.WalkerAdvancements;
import dev.torbevia.network.AssemblyShowPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The assembly show: a clicked structure lights up part by part, hull first, and is then
 * assembled. The client keeps each frame for two ticks, so the lit parts are sent every tick.
 */
public final class WalkerAssemblyShow {
    /** Ticks from the click to the assembly. */
    private static final int SHOW_TICKS = 8;

    /**
     * tick is a one-element array so the counter can advance inside an otherwise fixed record.
     */
    private record Show(ServerLevel level, BlockPos pos, @Nullable ServerPlayer player,
                        List<List<BlockPos>> parts, int[] tick) {}

    private static final List<Show> SHOWS = new ArrayList<>();

    private WalkerAssemblyShow() {}

    /**
     * Starts the show for the core at {@code pos}. Returns why it cannot start (a structure that
     * will not assemble, or a show already running there), or null once it runs.
     */
    @Nullable
    public static Component begin(ServerLevel level, BlockPos pos, @Nullable ServerPlayer player) {
        for (Show s : SHOWS) {
            // Levels are compared by identity and positions by equals, so each core has at most
            // one running show.
            if (s.level == level && s.pos.equals(pos)) {
                return Component.translatable("let_it_walk.assembly.failed", Component.literal("already assembling"));
            }
        }
        BuiltLegAssembler.Preview preview = BuiltLegAssembler.preview(level, pos);
        if (preview.problem() != null) return preview.problem();
        List<List<BlockPos>> parts = new ArrayList<>();
        for (Set<BlockPos> part : preview.parts()) parts.add(new ArrayList<>(part));
        // The position is stored immutable, since the caller's may be a mutable one that changes
        // later.
        Show show = new Show(level, pos.immutable(), player, parts, new int[] {0});
        SHOWS.add(show);
        send(show);
        WalkerDeferred.later(() -> step(show));
        return null;
    }

    /**
     * When part {@code partIndex} of {@code partCount} lights within one frame: the first half on
     * the frame's first tick, the rest on its second. Never falls as the index grows.
     */
    public static int startOf(int partIndex, int partCount) {
        // Integer division keeps the result at 0 or 1 for indices below partCount. With 3 parts,
        // indices 0, 1 and 2 give 0, 0 and 1, since 2*2/4 = 1.
        return 2 * partIndex / (partCount + 1);
    }

    /** Drops every running show. */
    public static void clear() {
        SHOWS.clear();
    }

    /** One server tick of a show: light the next parts, or assemble once the show is over. */
    private static void step(Show show) {
        // A show dropped by clear ends here without assembling.
        if (!SHOWS.contains(show)) return;
        show.tick[0]++;
        if (show.tick[0] < SHOW_TICKS) {
            send(show);
            WalkerDeferred.later(() -> step(show));
            return;
        }
        SHOWS.remove(show);
        Component result = BuiltLegAssembler.assemble(show.level, show.pos);
        // Assembly runs even with no player; only the message is skipped, and the possibly null
        // player is still passed on.
        if (show.player != null) show.player.displayClientMessage(result, false);
        WalkerAdvancements.assembled(show.player, result);
    }

    /** The parts lit by now: the hull at once, the limbs spread over the show. */
    private static void send(Show show) {
        if (show.player == null) return;
        int n = show.parts.size();
        // With 4 parts, tick 0 lights 1 (the hull), tick 2 lights 1+8/8 = 2 and tick 6 lights
        // 1+24/8 = 4; min keeps lit at most n.
        int lit = Math.min(n, 1 + show.tick[0] * n / SHOW_TICKS);
        // List.copyOf gives the payload its own list instead of a view into the show's parts.
        PacketDistributor.sendToPlayer(show.player, new AssemblyShowPayload(List.copyOf(show.parts.subList(0, lit))));
    }
}
