/*
 * Reports whether a sub-level is removed or has no usable mass of its own, so callers can skip
 * constraints, filters and teleports for it.
 */
package dev.torbevia.walker;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

/**
 * Guards physics calls against bodies that have nothing in them: a constraint, filter, weld or
 * teleport on a body with no blocks or no mass is refused.
 */
public final class ConstraintGuard {
    private ConstraintGuard() {}

    /** A removed body, or one whose own mass is missing, invalid or not positive. */
    public static boolean empty(ServerSubLevel body) {
        if (body.isRemoved()) return true;
        MassData md = body.getSelfMassTracker();
        // The negated comparison also treats a NaN mass as empty, since every comparison with NaN
        // is false.
        return md == null || md.isInvalid() || !(md.getMass() > 0);
    }
}
