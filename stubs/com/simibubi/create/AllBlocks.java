// Stand-in for Create: the Create blocks this mod places, registered under create:<name>.
package com.simibubi.create;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.chassis.StickerBlock;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.fluids.tank.FluidTankBlock;
import com.simibubi.create.content.kinetics.mixer.MechanicalMixerBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.content.processing.basin.BasinBlock;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class AllBlocks {
    public static final Entry<ShaftBlock> SHAFT = register("shaft", ShaftBlock::new);
    public static final Entry<CogWheelBlock> COGWHEEL = register("cogwheel", CogWheelBlock::new);
    public static final Entry<CreativeMotorBlock> CREATIVE_MOTOR = register("creative_motor", CreativeMotorBlock::new);
    public static final Entry<MechanicalMixerBlock> MECHANICAL_MIXER = register("mechanical_mixer", MechanicalMixerBlock::new);
    public static final Entry<BasinBlock> BASIN = register("basin", BasinBlock::new);
    public static final Entry<FluidPipeBlock> FLUID_PIPE = register("fluid_pipe", FluidPipeBlock::new);
    public static final Entry<PumpBlock> MECHANICAL_PUMP = register("mechanical_pump", PumpBlock::new);
    public static final Entry<FluidTankBlock> FLUID_TANK = register("fluid_tank", FluidTankBlock::new);
    public static final Entry<StickerBlock> STICKER = register("sticker", StickerBlock::new);
    public static final Map<DyeColor, Entry<SeatBlock>> SEATS = new EnumMap<>(DyeColor.class);

    static {
        for (DyeColor color : DyeColor.values())
            SEATS.put(color, register(color.getName() + "_seat", p -> new SeatBlock(p, color)));
        AllBlockEntityTypes.register();
        BlockStressValues.CAPACITIES.register(CREATIVE_MOTOR.get(), () -> 16384);
    }

    private AllBlocks() {}

    /** Glue: the loader calls this when Create is present, so the blocks are registered before any lookup by id. */
    public static void register() {}

    private static <T extends Block> Entry<T> register(String name, Function<BlockBehaviour.Properties, T> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create", name);
        T block = Registry.register(BuiltInRegistries.BLOCK, id, factory.apply(BlockBehaviour.Properties.of()));
        Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        // Each block gets default properties here, while Create's blocks set their own strength
        // and sound, and the Entry holds the block itself instead of Create's registry-backed
        // BlockEntry.
        return new Entry<>(block);
    }

    /** A registered block with its item. */
    public static final class Entry<T extends Block> implements Supplier<T> {
        private final T block;

        Entry(T block) {
            this.block = block;
        }

        @Override public T get() { return block; }

        public BlockState getDefaultState() { return block.defaultBlockState(); }
    }
}
