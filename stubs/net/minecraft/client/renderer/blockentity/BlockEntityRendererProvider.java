// Stand-in for Minecraft 1.21.1: makes a block entity renderer (BlockEntityRendererProvider).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    class Context {
        public Context() {}
    }
}
