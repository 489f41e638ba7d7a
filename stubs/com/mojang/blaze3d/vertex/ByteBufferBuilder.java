// Stand-in for Minecraft 1.21.1: a growable byte buffer for vertex data (ByteBufferBuilder).
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
    /**
     * Ignores capacity and allocates nothing, unlike the real one.
     */
    public ByteBufferBuilder(int capacity) {}
}
