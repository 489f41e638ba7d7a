// Stand-in for Minecraft 1.21.1: a render type (RenderType).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> ENTITY = new HashMap<>();

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
        // Drops format, mode, size and state, which the game keeps to draw with.
        super(name, () -> {}, () -> {});
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // affectsCrumbling and sortOnUpload are ignored here.
        return new RenderType(name, format, mode, bufferSize, state);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) { return entity("entity_translucent", texture); }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return entity("entity_cutout_no_cull", texture); }

    private static RenderType entity(String kind, ResourceLocation texture) {
        // Both kinds use a position, colour and normal format here, where the game's entity types
        // use the full entity format with UV, overlay and light.
        return ENTITY.computeIfAbsent(kind + "[" + texture + "]", n -> new RenderType(n,
                DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.QUADS, 1536, CompositeState.builder().createCompositeState(true)));
    }

    public static final class CompositeState {
        private CompositeState() {}

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static final class CompositeStateBuilder {
            public CompositeStateBuilder setShaderState(RenderStateShard s) { return this; }
            public CompositeStateBuilder setLineState(RenderStateShard s) { return this; }
            public CompositeStateBuilder setLayeringState(RenderStateShard s) { return this; }
            public CompositeStateBuilder setTransparencyState(RenderStateShard s) { return this; }
            public CompositeStateBuilder setOutputState(RenderStateShard s) { return this; }
            public CompositeStateBuilder setWriteMaskState(RenderStateShard s) { return this; }
            public CompositeStateBuilder setCullState(RenderStateShard s) { return this; }
            public CompositeStateBuilder setLightmapState(RenderStateShard s) { return this; }

            public CompositeState createCompositeState(boolean outline) { return new CompositeState(); }
        }
    }
}
