/*
 * Client-only settings held in a spec that is built once in the static initializer. Each boolean
 * has a guarded reader that returns that setting's own default while the spec is not yet loaded.
 */
package dev.torbevia;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-side settings, read on the player's own client. Server settings live in
 *  {@link WalkersConfig}. */
public final class WalkersClientConfig {
    /**
     * Built last in the static block, after every value has been defined on the builder.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue REMEMBER_WALK_KEYS;
    public static final ModConfigSpec.BooleanValue CORD_PHYSICS;
    public static final ModConfigSpec.BooleanValue MUTE_VESSEL_ALLAY;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // The key passed to define is the name stored in the config file; translation gives the
        // in-game label.
        REMEMBER_WALK_KEYS = b.comment("Remembers the walk key held when leaving the pilot controls.")
                .translation("let_it_walk.config.remember_walk_keys").define("rememberWalkKeys", true);
        CORD_PHYSICS = b.comment("Cords swing and sag as ropes. Off: they just hang still in a curve.")
                .translation("let_it_walk.config.cord_physics").define("cordPhysics", true);
        MUTE_VESSEL_ALLAY = b.comment("Mutes the allay inside an Allay Vessel.")
                .translation("let_it_walk.config.mute_vessel_allay").define("muteVesselAllay", false);
        SPEC = b.build();
    }

    private WalkersClientConfig() {}

    /** Guarded reads: the defaults apply while the spec isn't loaded. */
    public static boolean cordPhysics() { return !SPEC.isLoaded() || CORD_PHYSICS.get(); }
    /**
     * Uses && rather than ||, so it returns false while unloaded, matching this setting's default
     * of false.
     */
    public static boolean muteVesselAllay() { return SPEC.isLoaded() && MUTE_VESSEL_ALLAY.get(); }
    public static boolean rememberWalkKeys() { return !SPEC.isLoaded() || REMEMBER_WALK_KEYS.get(); }
}
