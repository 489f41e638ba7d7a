package dev.torbevia.gametest;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerFlight;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    /** A mechanical mixer over a basin of iron, copper, soul sand and lava must make Klaxium. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "klaxiumMixing")
    public static void mixerMakesKlaxium(GameTestHelper h) {
        // A set filter that is not part of this test's name passes the test without building
        // anything. An empty filter runs every test.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"klaxium".contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 100);
        BlockPos basin = pad.above();
        BlockPos mixer = basin.above(2);
        BlockPos cog = mixer.east();
        BlockPos motor = cog.above();

        level.setBlock(basin, AllBlocks.BASIN.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(mixer, AllBlocks.MECHANICAL_MIXER.get().defaultBlockState(), Block.UPDATE_ALL);
        // The cog stands beside the mixer on the same Y axis, and the motor above it faces down
        // into it.
        level.setBlock(cog, AllBlocks.COGWHEEL.get().defaultBlockState()
                .setValue(CogWheelBlock.AXIS, Direction.Axis.Y), Block.UPDATE_ALL);
        level.setBlock(motor, AllBlocks.CREATIVE_MOTOR.get().defaultBlockState()
                .setValue(DirectionalKineticBlock.FACING, Direction.DOWN), Block.UPDATE_ALL);
        if (level.getBlockEntity(motor) instanceof CreativeMotorBlockEntity m) {
            // Run the motor at 64 RPM.
            m.generatedSpeed.setValue(64);
        }

        // A null side asks the basin for its handlers without naming a face.
        IItemHandler items = level.getCapability(Capabilities.ItemHandler.BLOCK, basin, null);
        IFluidHandler fluids = level.getCapability(Capabilities.FluidHandler.BLOCK, basin, null);
        if (items == null || fluids == null) {
            forceChunks(level, pad, false);
            h.fail("the basin takes no items or fluids");
            return;
        }
        ItemHandlerHelper.insertItem(items, new ItemStack(Items.IRON_INGOT), false);
        ItemHandlerHelper.insertItem(items, new ItemStack(Items.COPPER_INGOT, 2), false);
        ItemHandlerHelper.insertItem(items, new ItemStack(Blocks.SOUL_SAND, 2), false);
        // fill returns what the basin accepted. Anything under 100 mB leaves the recipe short of
        // lava.
        int filled = fluids.fill(new FluidStack(Fluids.LAVA, 100), IFluidHandler.FluidAction.EXECUTE);
        if (filled != 100) {
            forceChunks(level, pad, false);
            h.fail("the basin took " + filled + " mB of lava, not 100");
            return;
        }

        // The check reruns every tick until it stops throwing or the 600-tick timeout ends the
        // test. Throwing means "not yet", and the last message thrown is what a timeout reports.
        h.succeedWhen(() -> {
            // Restart the motor if it has lost its speed.
            if (level.getBlockEntity(motor) instanceof CreativeMotorBlockEntity m
                    && m.getSpeed() == 0) {
                m.generatedSpeed.setValue(64);
            }
            // A Klaxium ingot in any slot passes. The forced chunks are let go before returning.
            for (int i = 0; i < items.getSlots(); i++) {
                if (items.getStackInSlot(i).is(ModContent.KLAXIUM_INGOT.get())) {
                    forceChunks(level, pad, false);
                    return;
                }
            }
            StringBuilder in = new StringBuilder();
            for (int i = 0; i < items.getSlots(); i++) {
                if (!items.getStackInSlot(i).isEmpty()) {
                    in.append(items.getStackInSlot(i)).append(' ');
                }
            }
            // -1 means no kinetic block entity is at the mixer.
            float speed = level.getBlockEntity(mixer) instanceof KineticBlockEntity k
                    ? k.getSpeed() : -1;
            throw new GameTestAssertException("no Klaxium Alloy in the basin yet (mixer at "
                    + speed + " rpm, in it: " + in
                    + fluids.getFluidInTank(0).getAmount() + "/"
                    + (fluids.getTanks() > 1 ? fluids.getFluidInTank(1).getAmount() : -1)
                    + " mB of " + fluids.getTanks() + " tanks; motor "
                    + (level.getBlockEntity(motor) instanceof KineticBlockEntity mk
                            ? mk.getSpeed() : -1) + ")");
        });
    }

    // ---- Backwards compatibility --------------------------------------

    /** Blocks, items and block entities saved under the old create_walkers ids must still resolve. */
    @GameTest(template = "walker_arena", batch = "oldIds")
    public static void oldIdsStillLoad(GameTestHelper h) {
        java.util.function.Function<String, ResourceLocation> old =
                p -> ResourceLocation.fromNamespaceAndPath("create_walkers", p);
        // BuiltInRegistries lookups for an unmapped id return the registry's default (air for
        // blocks and items) rather than throwing, so the identity check is what catches a missing
        // alias. h.fail throws, so the first failed check ends the test.
        if (BuiltInRegistries.BLOCK.get(old.apply("walker_core")) != ModContent.WALKER_CORE.get()) {
            h.fail("create_walkers:walker_core is not the Walker Core");
        }
        if (BuiltInRegistries.ITEM.get(old.apply("leg_hinge")) != ModContent.LEG_HINGE_ITEM.get()) {
            h.fail("create_walkers:leg_hinge is not the Leg Hinge item");
        }
        if (BuiltInRegistries.BLOCK_ENTITY_TYPE.get(old.apply("walker_core"))
                != ModContent.WALKER_CORE_BE.get()) {
            h.fail("create_walkers:walker_core is not the Walker Core's block entity");
        }
        // A leg foot saved under its old id must load as the leg foot.
        java.util.Optional<net.minecraft.world.level.block.state.BlockState> state =
                net.minecraft.world.level.block.state.BlockState.CODEC.parse(NbtOps.INSTANCE,
                        NbtUtils.writeBlockState(ModContent.LEG_FOOT.get().defaultBlockState()))
                        .result();
        net.minecraft.nbt.CompoundTag saved = NbtUtils.writeBlockState(
                ModContent.LEG_FOOT.get().defaultBlockState());
        // Only Name is swapped to the old id; the foot's properties stay as saved.
        saved.putString("Name", old.apply("leg_foot").toString());
        java.util.Optional<net.minecraft.world.level.block.state.BlockState> reloaded =
                net.minecraft.world.level.block.state.BlockState.CODEC.parse(NbtOps.INSTANCE, saved)
                        .result();
        if (state.isEmpty() || reloaded.isEmpty()
                || !reloaded.get().is(ModContent.LEG_FOOT.get())) {
            h.fail("a saved create_walkers:leg_foot does not load");
        }
        h.succeed();
    }

    // ---- The kind of a whole leg --------------------------------------

    /** Jet feet must still be known as jets after the legs are saved and loaded again, and a leg
     * saved without its foot's kind must read it from the foot block. */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "footKindReload")
    public static void jetFeetSurviveAReload(GameTestHelper h) {
        String name = "built_jet_spider/reload";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 115);
        // Only the text of the build result is kept, for the failure message.
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_JET_SPIDER, pad.getY() + 1).getString();
        // The walker is looked for only after 60 idle ticks.
        h.startSequence().thenIdle(60).thenExecute(() -> {
            SubLevel sub = find(h, pad);
            WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null || core.legs.isEmpty()) {
                forceChunks(level, pad, false);
                h.fail(name + ": no walker (" + result + ")");
                return;
            }
            // Save each leg and load it back, as a reload would.
            List<LegRuntime> reloaded = new ArrayList<>();
            // Each leg is saved and loaded into a separate list, so canFly sees only the reloaded
            // copies and the core keeps its original legs.
            for (LegRuntime leg : core.legs) {
                net.minecraft.nbt.CompoundTag tag = leg.save();
                reloaded.add(LegRuntime.load(tag));
            }
            boolean flies = WalkerFlight.canFly(reloaded);

            // And an old save with no recorded kind must learn it from the foot itself.
            LegRuntime old = core.legs.get(0);
            net.minecraft.nbt.CompoundTag tag = old.save();
            // getCompound hands back an empty tag when "built" is absent, so the remove then does
            // nothing, forgot stays false and the test fails.
            tag.getCompound("built").remove("footKind");
            LegRuntime oldStyle = LegRuntime.load(tag);
            // forgot must be true before relearning counts, which proves the kind really came from
            // the foot and not from the save.
            boolean forgot = !oldStyle.built.footKindKnown;
            // Put the old-style leg on the walker so it can read the kind off its foot.
            core.legs.set(0, oldStyle);

            // Give the walker a few ticks to read the foot.
            h.runAfterDelay(5, () -> {
                forceChunks(level, pad, false);
                boolean relearned = oldStyle.built.footKindKnown
                        && oldStyle.built.footKind == dev.torbevia.content.LegFootBlock.Kind.JET;
                TorbeVia.LOGGER.info("[gametest] {}: after a reload can fly {}; an old save forgot "
                        + "the kind {} and read it off the foot {}", name, flies, forgot, relearned);
                // Flight after reload is checked first. A pass needs both the forgotten kind and
                // the relearned JET.
                if (!flies) {
                    h.fail(name + ": after a reload the walker no longer knows its feet are jets");
                } else if (forgot && relearned) {
                    h.succeed();
                } else {
                    h.fail(name + ": a leg saved without its foot's kind did not learn it from "
                            + "the foot block");
                }
            });
        });
    }

    // ---- Advancements and ponder --------------------------------------

    /** Every advancement must load, and Colossus must need more than 500 blocks. */
    @GameTest(template = "walker_arena", batch = "advancements")
    public static void advancementsLoad(GameTestHelper h) {
        // An advancement id the server does not know returns null.
        for (String name : new String[] { "root", "first_step", "liftoff", "up_the_wall", "colossus" }) {
            if (h.getLevel().getServer().getAdvancements().get(
                    ResourceLocation.fromNamespaceAndPath("let_it_walk", name)) == null) {
                h.fail("advancement " + name + " did not load");
            }
        }
        // The second argument is the block count. Exactly 500 must not count as Colossus, and 1200
        // must.
        if (dev.torbevia.WalkerAdvancements.isColossus(net.minecraft.network.chat.Component
                .translatable("let_it_walk.assembly.success", 6L, 500))) {
            h.fail("Colossus for 500 blocks");
        }
        if (!dev.torbevia.WalkerAdvancements.isColossus(net.minecraft.network.chat.Component
                .translatable("let_it_walk.assembly.success", 6L, 1200))) {
            h.fail("no Colossus for 1200 blocks");
        }
        h.succeed();
    }

    /** Every ponder schematic must load with only known blocks
     * (an unknown block would load as air). */
    @GameTest(template = "walker_arena", batch = "ponderSchematics")
    public static void ponderSchematicsLoad(GameTestHelper h) {
        HolderLookup<Block> blocks = h.getLevel().holderLookup(Registries.BLOCK);
        for (String name : new String[] {
                "walker_core", "walker_gears", "leg_joints", "walker_feet", "pilot_controls" }) {
            String path = "/assets/let_it_walk/ponder/" + name + ".nbt";
            // The leading slash resolves from the classpath root, and try-with-resources closes
            // the stream on every path.
            try (InputStream in = WalkerGameTests.class.getResourceAsStream(path)) {
                if (in == null) {
                    h.fail("missing " + path);
                    return;
                }
                // Ponder files are gzip-compressed NBT, read with no size limit.
                net.minecraft.nbt.CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
                // Type 10 is the compound tag. A palette stored as any other type reads as an
                // empty list and passes this loop.
                net.minecraft.nbt.ListTag palette = tag.getList("palette", 10);
                for (int i = 0; i < palette.size(); i++) {
                    var entry = palette.getCompound(i);
                    // Unknown names read back as air, so any air entry in the palette fails too,
                    // including a real air block.
                    if (NbtUtils.readBlockState(blocks, entry).isAir()) {
                        h.fail(name + ": unknown block " + entry);
                    }
                }
                StructureTemplate template = new StructureTemplate();
                template.load(blocks, tag);
                // Schematics narrower than 5 blocks along X fail. The size comes from the loaded
                // template, not the palette.
                if (template.getSize().getX() < 5) {
                    h.fail(name + ": size " + template.getSize());
                }
            } catch (IOException e) {
                h.fail(name + ": " + e);
                return;
            }
        }
        h.succeed();
    }

    // ---- Pumped lava fuel ---------------------------------------------

    /** A mechanical pump must fill the core's lava tank from a fluid tank, and the core's
     * north face must take no fluids. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "corePumpedLava")
    public static void corePumpedLava(GameTestHelper h) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"core/pumped".contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        // Its own pad, far from the arena.
        BlockPos pad = new BlockPos(9504, 100, 0);
        // Chunks are forced before any block is set.
        forceChunks(level, pad, true);
        // Stone floor from x -4 to 9 and z -4 to 3, with three layers of air cleared above it.
        for (int x = -4; x < 10; x++) {
            for (int z = -4; z < 4; z++) {
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = 1; y < 4; y++) {
                    level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        // Tank, pipe, pump, pipe, then the core, going east.
        BlockPos tank = pad.offset(0, 1, 0);
        BlockPos corePos = pad.offset(4, 1, 0);
        level.setBlock(tank, AllBlocks.FLUID_TANK.get().defaultBlockState(), Block.UPDATE_ALL);
        var tankHandler = level.getCapability(Capabilities.FluidHandler.BLOCK, tank, null);
        if (tankHandler == null) {
            h.fail("core/pumped: no fluid tank");
            return;
        }
        // The fill result is not checked. A tank that takes nothing shows up later as pumped <= 0.
        tankHandler.fill(new FluidStack(Fluids.LAVA, 8000), IFluidHandler.FluidAction.EXECUTE);
        // Facing north puts the shaft face on the north side, which must expose no fluid handler.
        level.setBlock(corePos, ModContent.WALKER_CORE.get().defaultBlockState()
                .setValue(SimpleFacingBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
        for (int i = 0; i < 3; i++) {
            // Pipes open only east and west, so they link only along the run.
            BlockState pipe = AllBlocks.FLUID_PIPE.get().defaultBlockState()
                    .setValue(PipeBlock.EAST, true)
                    .setValue(PipeBlock.WEST, true)
                    .setValue(PipeBlock.NORTH, false)
                    .setValue(PipeBlock.SOUTH, false)
                    .setValue(PipeBlock.UP, false)
                    .setValue(PipeBlock.DOWN, false);
            // Worked layout: i = 0 puts a pipe at x 1, i = 1 the pump at x 2, i = 2 a pipe at x 3.
            // With the tank at x 0 and the core at x 4, this makes one straight run east.
            level.setBlock(pad.offset(i == 1 ? 2 : i == 2 ? 3 : 1, 1, 0),
                    i == 1 ? AllBlocks.MECHANICAL_PUMP.get().defaultBlockState()
                            .setValue(PumpBlock.FACING, Direction.EAST) : pipe,
                    Block.UPDATE_ALL);
        }
        // Drive the pump from the north with a cogwheel and a creative motor.
        level.setBlock(pad.offset(2, 1, -1),
                AllBlocks.COGWHEEL.get().defaultBlockState().setValue(CogWheelBlock.AXIS, Direction.Axis.X),
                Block.UPDATE_ALL);
        level.setBlock(pad.offset(1, 1, -1),
                AllBlocks.CREATIVE_MOTOR.get().defaultBlockState()
                        .setValue(DirectionalKineticBlock.FACING, Direction.EAST), Block.UPDATE_ALL);

        // One check after 300 ticks, inside the 400-tick timeout.
        h.startSequence().thenIdle(300).thenExecute(() -> {
            forceChunks(level, pad, false);
            WalkerCoreBlockEntity coreEntity = WalkerCoreBlockEntity.at(level, corePos);
            // -1 stands for no core block entity, and it fails the same check as an empty tank.
            int pumped = coreEntity == null ? -1 : coreEntity.lavaTank.getFluidAmount();
            // Asked with the NORTH side. A non-null handler there fails the test.
            var front = level.getCapability(Capabilities.FluidHandler.BLOCK, corePos, Direction.NORTH);
            TorbeVia.LOGGER.info("[gametest] core/pumped: {} mB of lava in the core, pump speed {}",
                    pumped, level.getBlockEntity(pad.offset(2, 1, 0)) instanceof KineticBlockEntity k
                            ? k.getSpeed() : null);
            if (pumped <= 0) {
                h.fail("core/pumped: no lava reached the core (" + pumped + " mB)");
            }
            if (front != null) {
                h.fail("core/pumped: the shaft face takes fluids");
            }
            h.succeed();
        });
    }

}
