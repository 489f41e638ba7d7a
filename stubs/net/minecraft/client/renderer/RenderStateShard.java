// Stand-in for Minecraft 1.21.1: named pieces of render state (RenderStateShard).
package net.minecraft.client.renderer;

import java.util.OptionalDouble;

public class RenderStateShard {
    public static final RenderStateShard RENDERTYPE_LINES_SHADER = shard("rendertype_lines_shader");
    public static final RenderStateShard POSITION_COLOR_SHADER = shard("position_color_shader");
    public static final RenderStateShard VIEW_OFFSET_Z_LAYERING = shard("view_offset_z_layering");
    public static final RenderStateShard TRANSLUCENT_TRANSPARENCY = shard("translucent_transparency");
    public static final RenderStateShard ITEM_ENTITY_TARGET = shard("item_entity_target");
    public static final RenderStateShard COLOR_DEPTH_WRITE = shard("color_depth_write");
    public static final RenderStateShard COLOR_WRITE = shard("color_write");
    public static final RenderStateShard NO_CULL = shard("no_cull");
    public static final RenderStateShard NO_LIGHTMAP = shard("no_lightmap");

    protected final String name;
    private final Runnable setup;

    public RenderStateShard(String name, Runnable setup, Runnable clear) {
        this.name = name;
        // The clear action is dropped, where the game keeps it to undo the state after drawing.
        this.setup = setup;
    }

    private static RenderStateShard shard(String name) { return new RenderStateShard(name, () -> {}, () -> {}); }

    public void setupRenderState() { setup.run(); }

    @Override public String toString() { return name; }

    public static class LineStateShard extends RenderStateShard {
        public LineStateShard(OptionalDouble width) {
            // The width is ignored here, where the game sets the line width from it.
            super("line_width", () -> {}, () -> {});
        }
    }
}
