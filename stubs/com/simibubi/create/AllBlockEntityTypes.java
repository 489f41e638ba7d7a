// Stand-in for Create: block entity types of the stand-in Create blocks, registered under create:<name>.
package com.simibubi.create;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class AllBlockEntityTypes {
    /**
     * Shaft, cogwheel, mixer and pump share one type and one block entity class here; Create gives
     * them separate types and classes.
     */
    public static final BlockEntityType<KineticBlockEntity> KINETIC = register("kinetic",
            (p, s) -> new KineticBlockEntity(AllBlockEntityTypes.KINETIC, p, s), AllBlocks.SHAFT.get(),
            AllBlocks.COGWHEEL.get(), AllBlocks.MECHANICAL_MIXER.get(), AllBlocks.MECHANICAL_PUMP.get());
    public static final BlockEntityType<CreativeMotorBlockEntity> MOTOR = register("motor",
            (p, s) -> new CreativeMotorBlockEntity(AllBlockEntityTypes.MOTOR, p, s), AllBlocks.CREATIVE_MOTOR.get());
    public static final BlockEntityType<FluidTankBlockEntity> FLUID_TANK = register("fluid_tank",
            (p, s) -> new FluidTankBlockEntity(AllBlockEntityTypes.FLUID_TANK, p, s), AllBlocks.FLUID_TANK.get());
    public static final BlockEntityType<BasinBlockEntity> BASIN = register("basin",
            (p, s) -> new BasinBlockEntity(AllBlockEntityTypes.BASIN, p, s), AllBlocks.BASIN.get());

    static {
        // Create offers these handlers itself; the event object here only carries the registration.
        RegisterCapabilitiesEvent caps = new RegisterCapabilitiesEvent();
        caps.registerBlockEntity(Capabilities.FluidHandler.BLOCK, FLUID_TANK, (be, side) -> be.tankInventory);
        caps.registerBlockEntity(Capabilities.FluidHandler.BLOCK, BASIN, (be, side) -> be.inputTank);
        caps.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BASIN, (be, side) -> be.inputInventory);
    }

    private AllBlockEntityTypes() {}

    /** Called at the end of AllBlocks' static init; loading this class registers the types. */
    static void register() {}

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntityType.BlockEntitySupplier<T> factory, Block... blocks) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("create", name),
                BlockEntityType.Builder.of(factory, blocks).build(null));
    }
}
