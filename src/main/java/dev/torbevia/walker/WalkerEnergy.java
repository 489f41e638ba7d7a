/*
 * Turns a walker's mass, and the gear its keys ask for, into a factor on the core's stress impact.
 * load builds on weight and on WalkerBrain's key bits, gear lookup and gear speed table.
 */
package dev.torbevia.walker;

import dev.torbevia.content.WalkerCoreBlockEntity;

import java.util.List;

/**
 * The load a walker puts on the shaft that drives it: its weight, and more of it the faster the
 * gear it is driven in. The core's stress impact is multiplied by this.
 */
public final class WalkerEnergy {
    /** Mass that counts as a weight of 1. */
    private static final double UNIT_MASS = 100.0;
    /** Even the lightest walker weighs this much on its shaft. */
    private static final double MIN_WEIGHT = 0.25;

    private WalkerEnergy() {}

    /**
     * Normalised shaft load: the weight alone while standing, and the weight times one plus the
     * gear's speed while a movement key is held. The gear is the one the keys ask for, capped at
     * {@code topGear}.
     */
    public static double load(WalkerCoreBlockEntity be, List<LegRuntime> walkingLegs, int keys, int topGear) {
        double weight = weight(be.totalMass);
        // Legs that do not walk (or none at all) ask nothing of the gear.
        if (walkingLegs.isEmpty() || (keys & WalkerBrain.MOVE_KEYS) == 0) return weight;
        // The gear the keys ask for is held between 0 and topGear.
        int gear = Math.max(0, Math.min(WalkerBrain.gearOf(keys), topGear));
        // Example: weight 3 in a gear whose speed is 0.5 gives 3 × 1.5 = 4.5.
        return weight * (1.0 + WalkerBrain.GEAR_SPEED[gear]);
    }

    /** A walker's weight factor from its total mass: 1 per {@link #UNIT_MASS}, never below the floor. */
    public static double weight(double totalMass) {
        // Example: a mass of 300 weighs 3, while 10 would weigh 0.1 and is raised to 0.25.
        return Math.max(MIN_WEIGHT, totalMass / UNIT_MASS);
    }
}
