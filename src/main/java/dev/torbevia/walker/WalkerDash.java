/*
 * Fires a dash from the jet engines fitted on the walker's mounts. fire checks the cooldown,
 * gathers the mounts that hold an engine and burns lava for all of them before any fires. It then
 * sums a push opposite each nozzle and leaves it on the core as dashVelocity, setting dashCarry
 * and dashReadyAt.
 */
package dev.torbevia.walker;

import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * The dash: every jet engine fitted to a mount on the walker fires one burst, and the walker is
 * thrown against their nozzles. The throw is added once to the hull's velocity by the physics
 * substep; the horizontal drive then lets go for a while so the throw carries.
 */
public final class WalkerDash {
    /** Speed one engine throws the walker at a full charge (blocks/s). */
    private static final double SPEED = 10.0;
    /** Lava one engine burns on a full burst (mB). */
    private static final double LAVA = 25.0;
    /** How long the engines fire, the throw carries, and the engines need between bursts (ticks). */
    private static final int FIRE_TICKS = 10, CARRY_TICKS = 12, COOLDOWN = 30;

    private WalkerDash() {}

    /** Fires with a strength of 0.3 (no charge) to 1.0 (full). True when the engines fired. */
    public static boolean fire(WalkerCoreBlockEntity be, ServerSubLevel sub, long time, double strength) {
        if (time < be.dashReadyAt) return false;
        List<WalkerGrab.Mounted> engines = WalkerGrab.mounts(be, sub, JetMountBlockEntity::hasEngine);
        if (engines.isEmpty()) return false;
        // Fuel scales with strength and engine count: two engines burn 50 mB at full charge and 15
        // mB at 0.3; with too little lava nothing fires.
        if (!WalkerFuel.burn(be, LAVA * strength * engines.size())) {
            WalkerFlight.tell(be, sub, "let_it_walk.flight.no_fuel");
            return false;
        }
        Vector3d throwBy = new Vector3d();
        for (WalkerGrab.Mounted m : engines) {
            // The thrust pushes against the nozzle: away from where it points, in the world.
            Vec3 axis = m.body().logicalPose().transformNormal(m.mount().nozzleAxis());
            // Example: two nozzles pointing straight down at full strength give a throw of (0, 20,
            // 0) blocks/s.
            throwBy.sub(axis.x * SPEED * strength, axis.y * SPEED * strength, axis.z * SPEED * strength);
            m.mount().fire(time + FIRE_TICKS);
        }
        be.dashVelocity = throwBy;
        be.dashCarry = CARRY_TICKS;
        // The cooldown counts from this burst; fire refuses until time reaches it.
        be.dashReadyAt = time + COOLDOWN;
        return true;
    }
}
