// Stand-in for Minecraft 1.21.1: the block entity render dispatcher (BlockEntityRenderDispatcher).
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
