// Stand-in for Minecraft 1.21.1: an entity model that draws nothing (EntityModel).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {}

    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                          float headPitch) {}

    /**
     * Draws nothing, unlike the game, where this method is abstract.
     */
    public void renderToBuffer(PoseStack ps, VertexConsumer vc, int light, int overlay, int colour) {}
}
