// Stand-in for Minecraft 1.21.1: writes a baked model's quads (ModelBlockRenderer).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public class ModelBlockRenderer {
    private static final Direction[] SIDES = {null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH,
            Direction.WEST, Direction.EAST};

    public void renderModel(PoseStack.Pose pose, VertexConsumer vc, @Nullable BlockState state, BakedModel model,
                            float r, float g, float b, int light, int overlay, ModelData data, @Nullable RenderType type) {
        RandomSource random = RandomSource.create();
        for (Direction side : SIDES) {
            random.setSeed(42L);
            // Every quad takes r, g and b here, where the game applies them only to tinted quads
            // and draws the rest white.
            for (BakedQuad quad : model.getQuads(state, side, random, data, type))
                vc.putBulkData(pose, quad, r, g, b, 1f, light, overlay, false);
        }
    }
}
