// Stand-in for Minecraft 1.21.1: a block's map colour (MapColor).
package net.minecraft.world.level.material;

public final class MapColor {
    /**
     * These carry no colour value, unlike Minecraft's.
     */
    public static final MapColor STONE = new MapColor();
    public static final MapColor METAL = new MapColor();
    public static final MapColor COLOR_GRAY = new MapColor();

    private MapColor() {}
}
