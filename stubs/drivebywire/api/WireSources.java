// Stand-in for Drive-by-Wire: the blocks registered as wire sources, with the channels each offers (WireSources).
package drivebywire.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class WireSources {
    private static final Map<ResourceLocation, List<String>> SOURCES = new HashMap<>();

    private WireSources() {}

    /** By block id, so a source can be named before its block is registered. */
    public static void register(ResourceLocation block, List<String> channels) { SOURCES.put(block, List.copyOf(channels)); }

    public static boolean isSource(Block block) { return SOURCES.containsKey(BuiltInRegistries.BLOCK.getKey(block)); }
}
