// Stand-in for Minecraft 1.21.1: draws blocks and models (BlockRenderDispatcher).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public ModelBlockRenderer getModelRenderer() { return modelRenderer; }

    /** No block-state models are baked here, so nothing is drawn. */
    public void renderSingleBlock(BlockState state, PoseStack ps, MultiBufferSource buffers, int light, int overlay,
                                  ModelData data, @Nullable RenderType type) {}
}
