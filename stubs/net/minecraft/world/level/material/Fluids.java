// Stand-in for Minecraft 1.21.1: the vanilla fluids, registered as minecraft:<name> (Fluids).
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Fluids {
    /**
     * Minecraft also registers flowing_water and flowing_lava; this stub has neither.
     */
    public static final Fluid EMPTY = register("empty");
    public static final Fluid WATER = register("water");
    public static final Fluid LAVA = register("lava");

    private static Fluid register(String name) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), new Fluid(name));
    }
}
