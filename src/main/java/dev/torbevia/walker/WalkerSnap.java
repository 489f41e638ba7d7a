/*
 * Queues each leg posed during a tick, with its core, hull and a copy of its shown values. After
 * the physics step, afterPhysics re-solves and re-places each queued leg through BuiltLegDriver,
 * so it has to run after the tick's posed calls.
 */
package dev.torbevia.walker;

import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.IdentityHashMap;
import java.util.Map;

/** Re-solves and re-places the legs posed this tick after the physics step. */
public final class WalkerSnap {
    private record Snap(WalkerCoreBlockEntity be, ServerSubLevel hull, double[] shown) {
    }

    /**
     * Keyed by identity, so a leg posed twice in one tick keeps only its latest snapshot.
     */
    private static final Map<LegRuntime, Snap> LAST = new IdentityHashMap<>();

    private WalkerSnap() {
    }

    static void posed(WalkerCoreBlockEntity be, ServerSubLevel hull, LegRuntime leg, double[] shown) {
        LAST.put(leg, new Snap(be, hull, shown.clone()));
    }

    public static void afterPhysics() {
        if (LAST.isEmpty()) return;
        for (var e : LAST.entrySet()) {
            LegRuntime leg = e.getKey();
            Snap snap = e.getValue();
            // Skipped when the hull or core is removed, the core has no level, or the leg no
            // longer belongs to the core; the queue is cleared either way.
            if (snap.hull.isRemoved() || snap.be.isRemoved()
                    || snap.be.getLevel() == null || !snap.be.legs.contains(leg)) continue;
            double[] shown = snap.shown.clone();
            BuiltLegDriver.solveAfterStep(snap.be, snap.hull, leg, snap.be.getLevel().getGameTime(), shown);
            BuiltLegDriver.placeAfterStep(snap.be, snap.hull, leg, shown);
        }
        LAST.clear();
    }
}
