// Stand-in for Minecraft 1.21.1: a render type, its format and state (RenderType).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> ENTITY = new HashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final CompositeState state;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
        super(name, () -> {}, () -> {});
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.state = state;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, state);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) { return entity("entity_translucent", texture); }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return entity("entity_cutout_no_cull", texture); }

    private static RenderType entity(String kind, ResourceLocation texture) {
        return ENTITY.computeIfAbsent(kind + "[" + texture + "]", n -> new RenderType(n,
                DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.QUADS, 1536, CompositeState.builder().texture(texture)
                        .createCompositeState(true)));
    }


    /** The shards a type is built from, by slot. */
    public static final class CompositeState {
        final Map<String, Object> shards;
        final boolean outline;

        private CompositeState(Map<String, Object> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static final class CompositeStateBuilder {
            private final Map<String, Object> shards = new HashMap<>();

            private CompositeStateBuilder set(String slot, Object shard) { shards.put(slot, shard); return this; }

            CompositeStateBuilder texture(ResourceLocation texture) { return set("texture", texture); }
            public CompositeStateBuilder setShaderState(RenderStateShard s) { return set("shader", s); }
            public CompositeStateBuilder setLineState(RenderStateShard s) { return set("line", s); }
            public CompositeStateBuilder setLayeringState(RenderStateShard s) { return set("layering", s); }
            public CompositeStateBuilder setTransparencyState(RenderStateShard s) { return set("transparency", s); }
            public CompositeStateBuilder setOutputState(RenderStateShard s) { return set("output", s); }
            public CompositeStateBuilder setWriteMaskState(RenderStateShard s) { return set("write_mask", s); }
            public CompositeStateBuilder setCullState(RenderStateShard s) { return set("cull", s); }
            public CompositeStateBuilder setLightmapState(RenderStateShard s) { return set("lightmap", s); }

            public CompositeState createCompositeState(boolean outline) { return new CompositeState(Map.copyOf(shards), outline); }
        }
    }
}
