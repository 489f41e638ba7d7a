// Stand-in for Minecraft 1.21.1: vertex buffers by render type (MultiBufferSource).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) { return new BufferSource(buffer); }

    /** Takes vertices per render type and counts them; endBatch drops them, as nothing is drawn. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Sink> open = new LinkedHashMap<>();
        /** Glue: vertices taken since this source was made. */
        public int drawn;

        /**
         * The buffer is ignored, and each render type gets a counting sink instead of storage.
         */
        public BufferSource(ByteBufferBuilder buffer) {}

        @Override public VertexConsumer getBuffer(RenderType type) { return open.computeIfAbsent(type, t -> new Sink()); }

        public void endBatch() { open.clear(); }

        private final class Sink implements VertexConsumer {
            public int vertices;

            /**
             * Only positions count, and the other calls drop their values, where the game writes
             * each into the buffer.
             */
            @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; drawn++; return this; }
            @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setUv1(int u, int v) { return this; }
            @Override public VertexConsumer setUv2(int u, int v) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        }
    }
}
