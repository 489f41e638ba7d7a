// Stand-in for NeoForge FML: the environment the game was launched in (FMLEnvironment).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by the stand-in start before the mod is constructed. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
