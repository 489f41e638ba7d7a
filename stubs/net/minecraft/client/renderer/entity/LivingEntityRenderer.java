// Stand-in for Minecraft 1.21.1: draws a living entity through its model (LivingEntityRenderer).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.LivingEntity;

public class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected final M model;

    /**
     * Takes only the model; the game's also takes a context and shadow radius.
     */
    public LivingEntityRenderer(M model) { this.model = model; }

    public M getModel() { return model; }
}
