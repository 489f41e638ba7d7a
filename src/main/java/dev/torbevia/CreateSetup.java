package dev.torbevia;

import com.simibubi.create.api.contraption.transformable.MovedBlockTransformerRegistries;
import com.simibubi.create.api.schematic.nbt.SafeNbtWriterRegistry;
import com.simibubi.create.api.stress.BlockStressValues;

import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.SimpleFacingBlock;

import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/** Mod-bus wiring for the Create path: safe-NBT-writer registry, block entity transformer,
 *  stress values, and the walker core's fluid capability. Only loaded on the Create path. */
final class CreateSetup {
    private CreateSetup() {}

    static void init(IEventBus modBus) {
        // Queued to run on the main thread after setup, because these Create registries are
        // written from here.
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            // schematics save these block entities' full tag, minus the lava tank
            for (var beType : List.of(ModContent.WALKER_CORE_BE.get(), ModContent.CONNECTOR_BLOCK_BE.get())) {
                SafeNbtWriterRegistry.REGISTRY.register(beType, (be, tag, registries) -> {
                    // Starts from the block entity's full saved tag, id and position included.
                    tag.merge(be.saveWithFullMetadata(registries));
                    // a built schematic shouldn't carry a full tank.
                    tag.remove("lava");
                });
            }
            // schematics save these block entities' full tag
            for (var beType : List.<net.minecraft.world.level.block.entity.BlockEntityType<? extends net.minecraft.world.level.block.entity.BlockEntity>>of(
                    ModContent.LEG_JOINT_BE.get(), ModContent.CONTROL_BOARD_BE.get(),
                    ModContent.CONTROL_DESK_BE.get(), ModContent.REDSTONE_PLUNGER_BE.get(),
                    ModContent.CORD_ANCHOR_BE.get(), ModContent.SIGNAL_LEVER_BE.get())) {
                // These are kept whole, with no keys dropped.
                SafeNbtWriterRegistry.REGISTRY.register(beType, (be, tag, registries) ->
                        tag.merge(be.saveWithFullMetadata(registries)));
            }
            // an allay vessel's schematic tag drops its tank, allay and power
            SafeNbtWriterRegistry.REGISTRY.register(ModContent.ALLAY_VESSEL_BE.get(), (be, tag, registries) -> {
                tag.merge(be.saveWithFullMetadata(registries));
                tag.remove("lava"); // a built schematic shouldn't carry a full tank
                tag.remove("Allay"); // ...nor the allay
                tag.remove("Power"); // ...nor its power
            });
            // leg joints turn their stored data along with a moved structure
            MovedBlockTransformerRegistries.BLOCK_ENTITY_TRANSFORMERS.register(ModContent.LEG_JOINT_BE.get(),
                    (be, transform) -> { if (be instanceof LegJointBlockEntity joint) {
                        // Hands the joint the transform's facing rotation and its un-offset,
                        // uncentered position mapping, so stored directions and points turn with
                        // the structure.
                        joint.turned(transform::rotateFacing, transform::applyWithoutOffsetUncentered); } });
            // stress impact of the walker core
            BlockStressValues.IMPACTS.register(ModContent.WALKER_CORE.get(), () -> 4.0);
        }));
        // expose the lava tank on every face but the one the core faces
        modBus.addListener((RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK, ModContent.WALKER_CORE_BE.get(),
                (be, side) -> be.getBlockState().getValue(SimpleFacingBlock.FACING) == side ? null : be.walker().lavaTank));
    }
}
