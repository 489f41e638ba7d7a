/*
 * Server-side settings built once in a static initializer into one spec. Each accessor checks
 * whether the spec is loaded and falls back to that setting's own default if not. Callers should
 * use the accessors rather than reading the values directly, since reading before load is not
 * guarded.
 */
package dev.torbevia;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Server-side behaviour knobs. Client-side settings live in {@link WalkersClientConfig}. */
public final class WalkersConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue JET_FLIGHT;
    /**
     * Stored one-based, as players see it, and limited to 1 through 5.
     */
    public static final ModConfigSpec.IntValue MAX_GEAR;
    public static final ModConfigSpec.BooleanValue ALLAY_POWER;
    public static final ModConfigSpec.BooleanValue STATIC_PARKED_LEGS;
    public static final ModConfigSpec.BooleanValue LIMB_INERTIA;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        JET_FLIGHT = b.comment("Walkers standing on Jet Feet can fly (G). Off: no flight, but the jets still throw the charged jump",
                "three times as high.").translation("let_it_walk.config.jet_flight").define("jetFlight", true);
        // Values outside 1 to 5 are rejected by the spec, and the default of 5 is used in their
        // place.
        MAX_GEAR = b.comment("The highest gear walkers may walk in (1 - 5). Lower it to keep walkers slower on a server.")
                .translation("let_it_walk.config.max_gear").defineInRange("maxGear", 5, 1, 5);
        ALLAY_POWER = b.comment("Walkers whose core is a Connector Block walk only on an allay's power: an Allay Vessel with an allay in it on board.",
                "Off: they walk without.").translation("let_it_walk.config.allay_power").define("allayPower", true);
        STATIC_PARKED_LEGS = b.comment("Static legs when parked: a parked walker, let all the way down, freezes its legs and stands on its feet",
                "as one body. Off: parked, it only lowers its suspension.")
                .translation("let_it_walk.config.static_parked_legs").define("staticParkedLegs", false);
        LIMB_INERTIA = b.comment("Limbs swing under their own weight as the hull is moved about (shaken in the air, pushed).",
                "Off: they hold their pose stiffly.").translation("let_it_walk.config.limb_inertia").define("limbInertia", true);
        // Built after all five values are defined; SPEC.isLoaded() gates every accessor below.
        SPEC = b.build();
    }

    private WalkersConfig() {}

    /** Guarded reads: the defaults apply while the spec isn't loaded. */
    public static int maxGear() { return SPEC.isLoaded() ? MAX_GEAR.get() - 1 : 4; }
    /**
     * Both the default and the unloaded fallback are true, so walkers need allay power unless a
     * server turns it off.
     */
    public static boolean allayPower() { return !SPEC.isLoaded() || ALLAY_POWER.get(); }
    /**
     * Uses &&, so it is false until loaded, matching this setting's default of false.
     */
    public static boolean staticParkedLegs() { return SPEC.isLoaded() && STATIC_PARKED_LEGS.get(); }
    /**
     * Like allayPower, true both by default and while unloaded.
     */
    public static boolean limbInertia() { return !SPEC.isLoaded() || LIMB_INERTIA.get(); }
    /**
     * When this is off the walker cannot fly, but the jets still boost the charged jump, as the
     * setting's comment describes.
     */
    public static boolean jetFlight() { return !SPEC.isLoaded() || JET_FLIGHT.get(); }
}
