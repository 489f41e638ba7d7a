// Stand-in for NeoForge 21.1: renderer registration (EntityRenderersEvent).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        /** Glue: the block entity renderer providers, by type. */
        public final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers = new LinkedHashMap<>();

        public RegisterRenderers() {}

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                                                                        BlockEntityRendererProvider<T> provider) {
            // The provider is only recorded here; NeoForge passes it to BlockEntityRenderers.
            blockEntityRenderers.put(type, provider);
        }

        public List<String> registered() {
            List<String> out = new ArrayList<>();
            for (BlockEntityType<?> type : blockEntityRenderers.keySet())
                out.add("block entity renderer " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type));
            return out;
        }
    }
}
