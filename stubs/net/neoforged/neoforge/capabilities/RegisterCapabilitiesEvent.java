// Stand-in for NeoForge: the mod-bus event where capability providers are registered (RegisterCapabilitiesEvent).
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    private final List<String> registered = new ArrayList<>();

    public RegisterCapabilitiesEvent() {}

    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
            BlockEntityType<BE> blockEntityType, ICapabilityProvider<? super BE, C, T> provider) {
        // A second provider for the same type replaces the first here, whereas NeoForge keeps both
        // and returns the first non-null answer.
        capability.register(blockEntityType, provider);
        registered.add(capability.name() + " on " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntityType));
    }

    /** Glue: one line per registered provider. */
    public List<String> registered() { return registered; }
}
