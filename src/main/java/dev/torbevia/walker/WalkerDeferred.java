/*
 * Queues work that must not run during a sub-level's actor tick, and runs it at the end of each
 * server tick. Callers bracket actor ticks with enterActorTick and leaveActorTick so that
 * checkNotInActorTick can throw when such work is tried inside one. onServerTick drains the queue,
 * and onServerStopped empties it and resets the depth. All the state is static and shared across
 * levels.
 */
package dev.torbevia.walker;

import java.util.ArrayDeque;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Work that must not run inside Sable's actor tick: moving blocks between bodies and assembling
 * sub-levels would change the very sub-levels being ticked. Such work is queued and runs at the
 * end of the server tick, when every level has ticked.
 */
@EventBusSubscriber(modid = "let_it_walk")
public final class WalkerDeferred {
    private static final ArrayDeque<Runnable> QUEUE = new ArrayDeque<>();
    /** Nesting depth of actor ticks on the server thread. */
    private static int actorDepth;

    private WalkerDeferred() {}

    /** Runs {@code work} after this tick, outside any actor tick. What it touches may be gone by then. */
    public static void later(Runnable work) {
        // No check on the depth is made here, so queuing is allowed from inside an actor tick.
        QUEUE.add(work);
    }

    public static void enterActorTick() {
        actorDepth++;
    }

    public static void leaveActorTick() {
        // Clamped so that an unmatched leave cannot drive the depth below zero and hide a later
        // enter.
        actorDepth = Math.max(0, actorDepth - 1);
    }

    /** Fails loudly when called inside an actor tick; {@code what} names the work that tried. */
    public static void checkNotInActorTick(String what) {
        if (actorDepth > 0) {
            throw new IllegalStateException(what + " inside a sub-level's actor tick; queue it with WalkerDeferred.later");
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Only what was queued before this point runs now; work queued by these tasks waits for
        // the next tick. A task that throws leaves the rest queued.
        for (int due = QUEUE.size(); due > 0 && !QUEUE.isEmpty(); due--) {
            QUEUE.poll().run();
        }
    }

    /** Queued work belongs to the world that queued it. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Cleared so that work from a stopped world never runs in the next world started in the
        // same process.
        QUEUE.clear();
        actorDepth = 0;
    }
}
