// Stand-in for Create: transformers that turn a moved block entity's data with its structure.
package com.simibubi.create.api.contraption.transformable;

import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.contraptions.StructureTransform;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class MovedBlockTransformerRegistries {
    public static final SimpleRegistry<BlockEntityType<?>, BlockEntityTransformer> BLOCK_ENTITY_TRANSFORMERS = SimpleRegistry.create();

    private MovedBlockTransformerRegistries() {}

    @FunctionalInterface
    public interface BlockEntityTransformer {
        void transform(BlockEntity be, StructureTransform transform);
    }
}
