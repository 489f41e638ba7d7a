// Stand-in for Minecraft 1.21.1: the game's shared buffers (RenderBuffers).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(1 << 18));

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
}
