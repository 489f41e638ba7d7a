package dev.torbevia.gametest;

import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.contraptions.chassis.StickerBlock;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;
import com.simibubi.create.content.processing.recipe.ProcessingRecipe;
import com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem;
import com.simibubi.create.content.schematics.SchematicExport;
import com.simibubi.create.content.schematics.SchematicItem;
import com.simibubi.create.content.schematics.packet.SchematicPlacePacket;
import com.simibubi.create.foundation.utility.BlockHelper;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.torbevia.ModContent;
import dev.torbevia.TorbeVia;
import dev.torbevia.WalkerAdvancements;
import dev.torbevia.compat.PhotomancyCompat;
import dev.torbevia.compat.drivebywire.DriveByWireCompat;
import dev.torbevia.content.AllayVesselBlockEntity;
import dev.torbevia.content.BlockShapes;
import dev.torbevia.content.ConnectorBlock;
import dev.torbevia.content.ConnectorBlockEntity;
import dev.torbevia.content.CordAnchorBlock;
import dev.torbevia.content.CordAnchorBlockEntity;
import dev.torbevia.content.CordLinks;
import dev.torbevia.content.JetFootBlock;
import dev.torbevia.content.JetMountBlock;
import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.JointMode;
import dev.torbevia.content.JointPlacement;
import dev.torbevia.content.KineticWalkerCoreBlockEntity;
import dev.torbevia.content.LegFootBlock;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.LimbMode;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.core.JointChain;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.demo.StandaloneWalkers;
import dev.torbevia.network.LimbPosePayload;
import dev.torbevia.network.WalkerControlPayload;
import dev.torbevia.walker.BuiltLeg;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.LegCollision;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.TerrainProbe;
import dev.torbevia.walker.WalkerAssembler;
import dev.torbevia.walker.WalkerAssemblyShow;
import dev.torbevia.walker.WalkerBrain;
import dev.torbevia.walker.WalkerEnergy;
import dev.torbevia.walker.WalkerFlight;
import dev.torbevia.walker.WalkerFold;
import dev.torbevia.walker.WalkerFuel;
import dev.torbevia.walker.WalkerGrab;
import dev.torbevia.walker.WalkerLimbs;
import dev.torbevia.walker.WalkerPhysics;
import dev.torbevia.walker.WalkerTracker;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Game test entry points that each run a walker scenario in the shared arena,
 * in their own batch and arena slot.
 * <p>
 * Templates such as walker_arena are looked up without the class-name prefix.
 * <p>
 * Game tests for the demo walkers. Each test rebuilds its own arena around a pad at a distinct x,
 * so runs never share ground. Template prefixing is off, so every test loads the plain
 * "walker_arena" template rather than one prefixed with the class name.
 * <p>
 * Templates are not prefixed with the class name, so "walker_arena" is used as written.
 * <p>
 * Game tests that build demo walkers on a pad and drive them.
 * <p>
 * Each test has its own batch, so the tests run apart from each other. Each also builds on its own
 * pad slot. The template is looked up as plain "walker_arena" because class-name prefixing is
 * turned off.
 * <p>
 * Each test builds on its own pad slot (178 to 191, none shared) so walkers never meet. A test
 * left out by the let_it_walk.testFilter property succeeds at once rather than failing, and every
 * result is logged with a "[gametest]" prefix.
 * <p>
 * With the prefix turned off, templates are looked up by their bare names, such as "walker_arena",
 * not prefixed with the class name.
 * <p>
 * End-to-end checks that walkers stand, walk, and survive events. Each drives a real
 * assembled sub-level against simple authored terrain and asserts the walker behaved.
 * Every result is also logged so the real movement can be read from the output.
 * <p>
 * In-world game tests for walkers.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {
    /**
     * Every test loads this one template. With prefixing switched off it is looked up by this bare
     * name in the holder's namespace, not under a class-name prefix, so renaming it moves every
     * scenario to a different structure at once.
     */
    private static final String ARENA = "walker_arena";

    /**
     * Only holds static test entry points and is never instantiated.
     */
    private WalkerGameTests() {}

    /**
     * Each test has a batch name of its own. The game test runner runs batches one after another
     * and runs the tests inside a batch together, so a batch name shared by two tests would put
     * two walkers through the same arena at the same time.
     */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderWalks")
    public static void builtSpiderWalks(GameTestHelper h) {
        // The number is the arena slot. No two tests in this file share one, even when they use
        // the same walker type, and a new test needs an unused number.
        run(h, 14, DemoWalkers.Type.BUILT_SPIDER, Scenario.WALK);
    }

    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderTurns")
    public static void builtSpiderTurns(GameTestHelper h) {
        run(h, 15, DemoWalkers.Type.BUILT_SPIDER, Scenario.TURN);
    }

    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtAtatWalks")
    public static void builtAtatWalks(GameTestHelper h) {
        run(h, 16, DemoWalkers.Type.BUILT_ATAT, Scenario.WALK);
    }

    /** Rough ground: the spider walks over uneven terrain. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderRough")
    public static void builtSpiderWalksRoughGround(GameTestHelper h) {
        run(h, 17, DemoWalkers.Type.BUILT_SPIDER, Scenario.ROUGH);
    }

    /** Rough ground: the AT-AT walks over uneven terrain. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtAtatRough")
    public static void builtAtatWalksRoughGround(GameTestHelper h) {
        // ROUGH runs for spider and AT-AT. IDLE_ROUGH is the stationary counterpart and runs for
        // the spider only.
        run(h, 18, DemoWalkers.Type.BUILT_ATAT, Scenario.ROUGH);
    }

    /** On a slope: the body leans with the hill. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderSlope")
    public static void builtSpiderLeansUpSlope(GameTestHelper h) {
        run(h, 19, DemoWalkers.Type.BUILT_SPIDER, Scenario.SLOPE);
    }

    /** Losing a leg: the spider lets go of a cut leg. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderLosesLeg")
    public static void builtSpiderLetsGoOfACutLeg(GameTestHelper h) {
        run(h, 20, DemoWalkers.Type.BUILT_SPIDER, Scenario.DETACH);
    }

    /** Gaining a part: the spider picks up a new leg. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderGrowsLeg")
    public static void builtSpiderPicksUpANewLeg(GameTestHelper h) {
        run(h, 21, DemoWalkers.Type.BUILT_SPIDER, Scenario.EXTEND);
    }

    /** AT-AT falling: it drops and lands. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtAtatDrops")
    public static void builtAtatFallsAndLands(GameTestHelper h) {
        run(h, 22, DemoWalkers.Type.BUILT_ATAT, Scenario.DROP);
    }

    /** Jump: the spider leaps and lands again. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderJumps")
    public static void builtSpiderJumps(GameTestHelper h) {
        run(h, 23, DemoWalkers.Type.BUILT_SPIDER, Scenario.JUMP);
    }

    /** Gallop: the spider runs at a gallop. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderGallops")
    public static void builtSpiderGallops(GameTestHelper h) {
        run(h, 24, DemoWalkers.Type.BUILT_SPIDER, Scenario.GALLOP);
    }

    /** Tentacle: a multi-segment limb walks too. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtTentacleWalks")
    public static void builtTentacleWalks(GameTestHelper h) {
        run(h, 25, DemoWalkers.Type.BUILT_TENTACLE, Scenario.WALK);
    }

    /** A pit: the spider sinks into it. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderPit")
    public static void builtSpiderSinksIntoAPit(GameTestHelper h) {
        run(h, 26, DemoWalkers.Type.BUILT_SPIDER, Scenario.PIT);
    }

    /** Base swivel: the spider takes a swivel angle. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderSwivel")
    public static void builtSpiderTakesASwivelAngle(GameTestHelper h) {
        run(h, 27, DemoWalkers.Type.BUILT_SPIDER, Scenario.SWIVEL);
    }

    /** Ledge: the spider steps down to a lower level. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderStepsDown")
    public static void builtSpiderStepsDownALedge(GameTestHelper h) {
        run(h, 28, DemoWalkers.Type.BUILT_SPIDER, Scenario.DESCEND);
    }

    /** Cliff: the spider climbs down a deeper drop. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderCliff")
    public static void builtSpiderClimbsDownACliff(GameTestHelper h) {
        // CLIFF is shared by spider, AT-AT, tentacle and biped, each on its own slot.
        run(h, 29, DemoWalkers.Type.BUILT_SPIDER, Scenario.CLIFF);
    }

    /** AT-AT on a cliff: it climbs down too. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtAtatCliff")
    public static void builtAtatClimbsDownACliff(GameTestHelper h) {
        run(h, 30, DemoWalkers.Type.BUILT_ATAT, Scenario.CLIFF);
    }

    /** Downhill slope: the spider walks down the slope. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderDownhill")
    public static void builtSpiderWalksDownhill(GameTestHelper h) {
        run(h, 31, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWNHILL);
    }

    /** Long leg on a cliff: the tentacle climbs down too. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtTentacleCliff")
    public static void builtTentacleClimbsDownACliff(GameTestHelper h) {
        run(h, 32, DemoWalkers.Type.BUILT_TENTACLE, Scenario.CLIFF);
    }

    /** Idle behaviour: standing still on flat ground. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderIdle")
    public static void builtSpiderStandsStill(GameTestHelper h) {
        // IDLE runs for spider and tentacle only.
        run(h, 33, DemoWalkers.Type.BUILT_SPIDER, Scenario.IDLE);
    }

    /** Idle, long limb: the tentacle stands still too. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtTentacleIdle")
    public static void builtTentacleStandsStill(GameTestHelper h) {
        run(h, 34, DemoWalkers.Type.BUILT_TENTACLE, Scenario.IDLE);
    }

    /** Standing still on rough ground. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderIdleRough")
    public static void builtSpiderStandsStillOnRoughGround(GameTestHelper h) {
        run(h, 35, DemoWalkers.Type.BUILT_SPIDER, Scenario.IDLE_ROUGH);
    }

    /** The spider walks and then stops. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtSpiderStops")
    public static void builtSpiderWalksAndStops(GameTestHelper h) {
        run(h, 36, DemoWalkers.Type.BUILT_SPIDER, Scenario.STOP);
    }

    /** Long leg: the tentacle walks and then stops too. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtTentacleStops")
    public static void builtTentacleWalksAndStops(GameTestHelper h) {
        run(h, 37, DemoWalkers.Type.BUILT_TENTACLE, Scenario.STOP);
    }

    /** The AT-AT walks and then stops too. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtAtatStops")
    public static void builtAtatWalksAndStops(GameTestHelper h) {
        run(h, 38, DemoWalkers.Type.BUILT_ATAT, Scenario.STOP);
    }

    /** Top gear: the spider walks at its fastest gear. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderTopGear")
    public static void builtSpiderTopGear(GameTestHelper h) {
        // The FAST scenario runs for spider, AT-AT, tentacle, biped and giant on slots of their
        // own. FAST5 and RPM_LIMIT are spider-only.
        run(h, 43, DemoWalkers.Type.BUILT_SPIDER, Scenario.FAST);
    }

    /** Top gear on the AT-AT. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtAtatTopGear")
    public static void builtAtatTopGear(GameTestHelper h) {
        run(h, 44, DemoWalkers.Type.BUILT_ATAT, Scenario.FAST);
    }

    /** Top gear on the tentacle. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtTentacleTopGear")
    public static void builtTentacleTopGear(GameTestHelper h) {
        run(h, 45, DemoWalkers.Type.BUILT_TENTACLE, Scenario.FAST);
    }

    /** Fifth gear on the spider. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderFifthGear")
    public static void builtSpiderFifthGear(GameTestHelper h) {
        // Slot numbers need not be consecutive or follow the listing order. Slots 93 and 94 sit
        // between tests on 43 to 47, and several ranges go unused.
        run(h, 93, DemoWalkers.Type.BUILT_SPIDER, Scenario.FAST5);
    }

    /** RPM rate limiter on the spider. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderRpmLimit")
    public static void builtSpiderRpmLimit(GameTestHelper h) {
        run(h, 94, DemoWalkers.Type.BUILT_SPIDER, Scenario.RPM_LIMIT);
    }

    /** Charged jump: the spider makes a charged leap. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderChargedJump")
    public static void builtSpiderChargedJump(GameTestHelper h) {
        run(h, 46, DemoWalkers.Type.BUILT_SPIDER, Scenario.JUMP_CHARGED);
    }

    /** Forward jump: the spider leaps forward. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderForwardJump")
    public static void builtSpiderForwardJump(GameTestHelper h) {
        run(h, 47, DemoWalkers.Type.BUILT_SPIDER, Scenario.JUMP_FORWARD);
    }

    /** A walker without rotation stands unpowered. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderUnpowered")
    public static void builtSpiderStandsWithoutRotation(GameTestHelper h) {
        // UNPOWERED and PARK are separate scenarios on slots 40 and 41.
        run(h, 40, DemoWalkers.Type.BUILT_SPIDER, Scenario.UNPOWERED);
    }

    /** Park height: a parked spider's body sits low. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderParks")
    public static void builtSpiderParksLow(GameTestHelper h) {
        run(h, 41, DemoWalkers.Type.BUILT_SPIDER, Scenario.PARK);
    }

    /** Ragdoll physics, end to end: the spider ragdolls and then recovers. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtSpiderRagdoll")
    public static void builtSpiderRagdollsAndRecovers(GameTestHelper h) {
        run(h, 42, DemoWalkers.Type.BUILT_SPIDER, Scenario.RAGDOLL);
    }

    /** Quadruped gallop: the AT-AT gallops. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtAtatGallops")
    public static void builtAtatGallops(GameTestHelper h) {
        run(h, 49, DemoWalkers.Type.BUILT_ATAT, Scenario.GALLOP);
    }

    /** Long-leg gallop: the tentacle gallops too. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtTentacleGallops")
    public static void builtTentacleGallops(GameTestHelper h) {
        run(h, 50, DemoWalkers.Type.BUILT_TENTACLE, Scenario.GALLOP);
    }

    /** Spider top-gear gallop. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderGallopsTopGear")
    public static void builtSpiderGallopsTopGear(GameTestHelper h) {
        // GALLOP_TOP is a separate scenario from GALLOP plus FAST and runs for spider, AT-AT,
        // tentacle and biped.
        run(h, 51, DemoWalkers.Type.BUILT_SPIDER, Scenario.GALLOP_TOP);
    }

    /** AT-AT top-gear gallop. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtAtatGallopsTopGear")
    public static void builtAtatGallopsTopGear(GameTestHelper h) {
        run(h, 52, DemoWalkers.Type.BUILT_ATAT, Scenario.GALLOP_TOP);
    }

    /** Long-leg top-gear gallop. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtTentacleGallopsTopGear")
    public static void builtTentacleGallopsTopGear(GameTestHelper h) {
        run(h, 53, DemoWalkers.Type.BUILT_TENTACLE, Scenario.GALLOP_TOP);
    }

    /**
     * The spider rejoins its shaft. It uses slot 54 and the default 500-tick timeout.
     */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderRejoinsShaft")
    public static void builtSpiderRejoinsShaft(GameTestHelper h) {
        run(h, 54, DemoWalkers.Type.BUILT_SPIDER, Scenario.REJOIN);
    }

    /**
     * Biped on flat ground. Slots 55 to 57 cover walk, top gear and top-gear gallop for this type.
     */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtBipedWalks")
    public static void builtBipedWalks(GameTestHelper h) {
        run(h, 55, DemoWalkers.Type.BUILT_BIPED, Scenario.WALK);
    }

    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtBipedTopGear")
    public static void builtBipedTopGear(GameTestHelper h) {
        run(h, 56, DemoWalkers.Type.BUILT_BIPED, Scenario.FAST);
    }

    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtBipedGallopsTopGear")
    public static void builtBipedGallopsTopGear(GameTestHelper h) {
        run(h, 57, DemoWalkers.Type.BUILT_BIPED, Scenario.GALLOP_TOP);
    }

    /**
     * From here on, the biped terrain tests all get 600 ticks. Their slots run 161 to 168 and are
     * not listed in numeric order.
     */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedSlope")
    public static void builtBipedClimbsSlope(GameTestHelper h) {
        run(h, 161, DemoWalkers.Type.BUILT_BIPED, Scenario.SLOPE);
    }

    /**
     * Biped on a steeper climb than the SLOPE scenario.
     */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedSteep")
    public static void builtBipedClimbsSteep(GameTestHelper h) {
        run(h, 162, DemoWalkers.Type.BUILT_BIPED, Scenario.STEEP);
    }

    /**
     * Biped going down the steep grade at walking pace. RUN_DOWN_STEEP covers the same descent at
     * a run.
     */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedDownSteep")
    public static void builtBipedDownSteep(GameTestHelper h) {
        run(h, 163, DemoWalkers.Type.BUILT_BIPED, Scenario.DOWN_STEEP);
    }

    /**
     * Biped descending a cliffside.
     */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedDownCliffside")
    public static void builtBipedDownCliffside(GameTestHelper h) {
        run(h, 165, DemoWalkers.Type.BUILT_BIPED, Scenario.DOWN_CLIFFSIDE);
    }

    /**
     * Biped descending rugged ground.
     */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedDownRugged")
    public static void builtBipedDownRugged(GameTestHelper h) {
        run(h, 166, DemoWalkers.Type.BUILT_BIPED, Scenario.DOWN_RUGGED);
    }

    /**
     * Biped stepping down a ledge. The spider's ledge test uses DESCEND, while this one uses
     * LEDGE.
     */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedLedge")
    public static void builtBipedLedge(GameTestHelper h) {
        run(h, 167, DemoWalkers.Type.BUILT_BIPED, Scenario.LEDGE);
    }

    /**
     * Biped on the same CLIFF scenario the spider, AT-AT and tentacle use.
     */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedCliff")
    public static void builtBipedCliff(GameTestHelper h) {
        run(h, 168, DemoWalkers.Type.BUILT_BIPED, Scenario.CLIFF);
    }

    /**
     * Slot 164 is listed after 168. Only distinctness matters, so reordering these methods changes
     * nothing.
     */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtBipedRunDownSteep")
    public static void builtBipedRunDownSteep(GameTestHelper h) {
        run(h, 164, DemoWalkers.Type.BUILT_BIPED, Scenario.RUN_DOWN_STEEP);
    }

    /**
     * The giant tests all take 600 ticks, the same as the longer biped scenarios.
     */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtGiantWalks")
    public static void builtGiantWalks(GameTestHelper h) {
        run(h, 58, DemoWalkers.Type.BUILT_GIANT, Scenario.WALK);
    }

    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtGiantTopGear")
    public static void builtGiantTopGear(GameTestHelper h) {
        run(h, 59, DemoWalkers.Type.BUILT_GIANT, Scenario.FAST);
    }

    /**
     * The spider turns a leg into an arm (TO_ARM scenario), slot 60.
     */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderLegToArm")
    public static void builtSpiderLegToArm(GameTestHelper h) {
        run(h, 60, DemoWalkers.Type.BUILT_SPIDER, Scenario.TO_ARM);
    }

    /**
     * Wide giant variant, walking only.
     */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtGiantWideWalks")
    public static void builtGiantWideWalks(GameTestHelper h) {
        run(h, 61, DemoWalkers.Type.BUILT_GIANT_WIDE, Scenario.WALK);
    }

    /**
     * Swivel giant variant, walking only. It is a separate walker type from the spider's SWIVEL
     * scenario.
     */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtGiantSwivelWalks")
    public static void builtGiantSwivelWalks(GameTestHelper h) {
        run(h, 62, DemoWalkers.Type.BUILT_GIANT_SWIVEL, Scenario.WALK);
    }

    /** Mounting: a mounted sub-joint keeps its mount. */
    @GameTest(template = ARENA, timeoutTicks = 500, batch = "builtSpiderKeepsMount")
    public static void builtSpiderJointKeepsItsMount(GameTestHelper h) {
        run(h, 48, DemoWalkers.Type.BUILT_SPIDER, Scenario.MOUNT);
    }

    /** Posture layer: the spider's knees take a commanded pose. */
    @GameTest(template = ARENA, timeoutTicks = 600, batch = "builtSpiderPosed")
    public static void builtSpiderPosedKnees(GameTestHelper h) {
        // POSE gets 600 ticks where MOUNT, listed just before it, has 500.
        run(h, 86, DemoWalkers.Type.BUILT_SPIDER, Scenario.POSE);
    }

    /**
     * Builds the jet spider, flies it forward and into a turn, lands it with G, and checks the
     * hover height, the distance flown, the hull tilt, the foot sway, the jets and the landing.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtJetSpiderFlies")
    public static void builtJetSpiderFlies(GameTestHelper h) {
        String testName = "built_jet_spider/fly";
        // An empty filter runs every test; a test whose name lacks the filter passes without
        // running.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !testName.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        // 8448 is 88 × 96, the same 96-block spacing the descend tests get from their slots, so
        // this arena does not overlap theirs.
        BlockPos pad = new BlockPos(8448, 100, 0);
        // keep the pad's chunks loaded for the whole run
        forceChunks(level, pad, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 64; z++) {
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = 1; y < 30; y++) {
                    level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        // The top of the stone layer at the pad's height.
        double groundY = pad.getY() + 1;
        String error = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_JET_SPIDER, pad.getY() + 1).getString();

        // These are one-element arrays because the sequence lambdas can only capture effectively
        // final locals.
        int[] tick = new int[1];
        // [minimum, sum, samples] of the lowest foot's height over the floor
        double[] hover = {Double.MAX_VALUE, 0, 0};
        // [sum of sway along the heading, samples]
        double[] sway = new double[2];
        boolean[] jetsLit = new boolean[1];
        Vec3[] start = new Vec3[1];
        double[] flown = new double[1];
        // [straight, turn] - the largest hull tilt in degrees
        double[] maxLean = new double[2];
        Set<String> heard = new HashSet<>();

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(300, () -> {
                    SubLevel sub = find(h, pad);
                    if (sub == null) {
                        return;
                    }
                    WalkerCoreBlockEntity core = core(level, sub);
                    if (core == null) {
                        return;
                    }
                    // The counter only advances on ticks where the walker and its core were found,
                    // so every phase below is timed from the first such tick, not from the start
                    // of the sequence; if they are never found, nothing is sampled and the final
                    // step fails.
                    int t = tick[0]++;
                    // 256 is sent on every tick. 0x8000 is pulsed for three ticks at the start and
                    // again at 200, and the check that the walker is no longer flying comes after
                    // that second pulse. Bit 1 is held through both measured halves, and bit 4
                    // joins it at 140, where the turn half begins.
                    int key = 256;
                    if (t < 3 || (t >= 200 && t < 203)) {
                        key |= 0x8000;
                    }
                    if (t >= 60 && t < 190) {
                        key |= 1;
                    }
                    if (t >= 140 && t < 190) {
                        key |= 4;
                    }
                    startMotor(level, core);
                    core.receiveInput(key, level.getGameTime());
                    heard.addAll(WalkerAdvancements.earned(core, key));
                    if (t == 60) {
                        start[0] = position(sub);
                    }
                    if (t == 140) {
                        // 80 ticks after the start sample at tick 60 is 4 s at 20 ticks per
                        // second, matching the failure message.
                        flown[0] = position(sub).subtract(start[0]).horizontalDistance();
                    }
                    // lean: how far the hull's up axis tilts from vertical, kept apart for the
                    // straight half (60-140) and the turn half (140-200)
                    if (t >= 60 && t < 200) {
                        Vector3d up = sub.logicalPose().orientation()
                                .transform(new Vector3d(0, 1, 0));
                        // Rounding can push up.y just past 1, and acos would then return NaN, so
                        // it is clamped to [-1, 1] first; up.y of 0.990 gives about 8 degrees.
                        double lean = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, up.y))));
                        if (t < 140) maxLean[0] = Math.max(maxLean[0], lean);
                        else maxLean[1] = Math.max(maxLean[1], lean);
                    }
                    if (t >= 40 && t < 200) {
                        double low = Double.MAX_VALUE;
                        for (LegRuntime leg : core.walking()) {
                            if (leg.actualFoot != null) {
                                low = Math.min(low, leg.actualFoot.y - groundY);
                            }
                        }
                        // A tick with no placed foot leaves low at MAX_VALUE and is not sampled.
                        if (low < Double.MAX_VALUE) {
                            hover[0] = Math.min(hover[0], low);
                            hover[1] += low;
                            hover[2]++;
                        }
                        for (LegRuntime leg : core.walking()) {
                            if (level.getBlockState(leg.built.footBlockPlot())
                                    .getOptionalValue(JetFootBlock.LIT).orElse(false)) {
                                jetsLit[0] = true;
                            }
                        }
                    }
                    if (t >= 100 && t < 140) {
                        for (LegRuntime leg : core.walking()) {
                            if (leg.flightFoot == null) {
                                continue;
                            }
                            // The spider is built facing south, so the dot product with the south
                            // normal (0, 0, 1) is the sway along the heading; a negative mean
                            // means the feet trail behind, and anything above -0.15 fails.
                            sway[0] += leg.flightSway.dot(Vec3.atLowerCornerOf(Direction.SOUTH.getNormal()));
                            sway[1]++;
                        }
                    }
                })
                .thenExecute(() -> {
                    SubLevel sub = find(h, pad);
                    // The chunks are released before the checks because any failing check throws
                    // and would skip a release placed after it.
                    forceChunks(level, pad, false);
                    // GameTestHelper.fail throws, so each check ends the test at once and the
                    // lines after it never see a null sub-level or core.
                    if (sub == null) {
                        h.fail(testName + ": no sub-level after assembly (" + error + ")");
                    }
                    WalkerCoreBlockEntity core = core(level, sub);
                    if (core == null) {
                        h.fail(testName + ": no walker core");
                    }
                    // With no samples the mean is 0, which then fails the hover bounds instead of
                    // dividing by zero.
                    double mean = hover[2] == 0 ? 0 : hover[1] / hover[2];
                    double meanSway = sway[1] == 0 ? 0 : sway[0] / sway[1];
                    int grounded = 0;
                    for (LegRuntime leg : core.walking()) {
                        if (leg.grounded) grounded++;
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: hovered with the feet {} blocks up on average (lowest {}), "
                                    + "flew {} blocks, feet swayed {} along the way, jets lit {}, {} feet planted "
                                    + "after landing, hull tilted {} deg flying, {} deg turning",
                            testName, fmt(mean), fmt(hover[0]), fmt(flown[0]), fmt(meanSway),
                            jetsLit[0], grounded, fmt(maxLean[0]), fmt(maxLean[1]));
                    if (maxLean[0] < 8) {
                        h.fail(testName + ": the hull hardly pitched into its speed (" + fmt(maxLean[0]) + " deg)");
                    }
                    if (maxLean[1] < 12) {
                        h.fail(testName + ": the hull hardly banked into the turn (" + fmt(maxLean[1]) + " deg)");
                    }
                    if (mean < 2.5 || mean > 4.8) {
                        h.fail(testName + ": hovered with the feet " + fmt(mean) + " blocks up, not 3-4");
                    }
                    if (flown[0] < 20) {
                        h.fail(testName + ": flew only " + fmt(flown[0]) + " blocks in 4 s");
                    }
                    if (meanSway > -0.15) {
                        h.fail(testName + ": the feet did not trail back as it flew forward ("
                                + fmt(meanSway) + ")");
                    }
                    if (!jetsLit[0]) {
                        h.fail(testName + ": the jets never lit");
                    }
                    if (!heard.contains("liftoff")) {
                        h.fail(testName + ": the pilot would not get Liftoff");
                    }
                    if (core.flying) {
                        h.fail(testName + ": still flying after G");
                    }
                    // Integer division: six feet need 3 planted, five need 2.
                    if (grounded < core.walking().size() / 2) {
                        h.fail(testName + ": only " + grounded + " feet planted after landing");
                    }
                    h.succeed();
                });
    }

    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtJetSpiderDescends")
    public static void builtJetSpiderDescends(GameTestHelper h) {
        jetDescends(h, "built_jet_spider/descend", 95, 1.0);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "pocketJetDescends")
    public static void pocketJetSpiderDescends(GameTestHelper h) {
        jetDescends(h, "built_jet_spider/pocket_descend", 151, 0.5);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "pocketJetGrown")
    public static void pocketJetSpiderGrown(GameTestHelper h) {
        jetDescends(h, "built_jet_spider/pocket_grown_descend", 160, 3.0);
    }

    /**
     * Builds the jet spider on a plateau, resizes it to the given scale, flies it off the edge
     * and checks that it keeps hovering over the floor below.
     */
    private static void jetDescends(GameTestHelper h, String testName, int slot, double scale) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !testName.contains(filter)) {
            h.succeed();
            return;
        }
        // Create: Pocket Sized is optional, so its resize API is reached by reflection
        Object pym = null;
        if (scale != 1.0) {
            try {
                // Reached only when a resize is needed. Without the mod the test passes as skipped
                // rather than failing.
                pym = Class.forName("com.misterblusky9.pym.api.Pym").getMethod("resize").invoke(null);
            } catch (ReflectiveOperationException e) {
                TorbeVia.LOGGER.info("[gametest] {}: skipped (no Create: Pocket Sized; run with -PtestWithMods=true)",
                        testName);
                h.succeed();
                return;
            }
        }
        // A final copy of the resize handle, since the lambdas below can only capture effectively
        // final locals.
        Object resizing = pym;
        ServerLevel level = h.getLevel();
        BlockPos pad = new BlockPos(slot * 96, 100, 0);
        int drop = 30;
        int wait = scale != 1.0 ? 120 : 0;
        // The forward time shrinks as the scale grows: scale 1.0 gives 100 ticks, 0.5 gives 200
        // and 3.0 gives 33.
        int forward = (int) Math.round(100.0 / scale);
        forceChunks(level, pad, true);
        // a plateau for the first 12 blocks, open air down to a floor far below after it
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 120; z++) {
                for (int y = -drop; y < 30; y++) {
                    // && binds tighter than ||, so the stone is the floor at y = -drop plus the
                    // plateau from y = 0 down for z below 12.
                    boolean ground = y == -drop || z < 12 && y <= 0;
                    level.setBlock(pad.offset(x, y, z),
                            ground ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        // The top face of the floor, which the feet heights are measured from.
        double lowFloor = pad.getY() - drop + 1;
        String error = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_JET_SPIDER, pad.getY() + 1).getString();
        BoundingBox3d box = new BoundingBox3d(pad.getX() - 30, pad.getY() - drop - 4, pad.getZ() - 30,
                pad.getX() + 30, pad.getY() + 40, pad.getZ() + 140);
        // This takes the first sub-level in the box that has a walker core; the box reaches from 4
        // below the floor to 40 above the pad and 140 blocks along z.
        Supplier<SubLevel> walker = () -> {
            for (SubLevel s : Sable.HELPER.getAllIntersecting(level, box)) {
                if (WalkerTracker.coreOf(s) != null) {
                    return s;
                }
            }
            return null;
        };

        int[] tick = new int[1];
        double[] lowest = {Double.MAX_VALUE};
        double[] travelled = new double[1];
        // hull height a second before the end and at the end
        double[] hull = {Double.NaN, Double.NaN};
        Vec3[] start = new Vec3[1];
        String[] shrink = {"-"};
        // With scale 1.0 this is 360 ticks, and forward ends at tick 160, leaving 200 ticks to
        // settle before the last samples.
        int end = 260 + forward;

        h.startSequence()
                .thenIdle(80)
                .thenExecute(() -> {
                    // When no walker is found, no resize is requested and the scale check fails
                    // later.
                    if (resizing != null && walker.get() instanceof ServerSubLevel sub) {
                        try {
                            // Each method is looked up on the runtime class of the object the
                            // previous call returned; the result of submit is only logged.
                            Object request = resizing.getClass().getMethod("request", ServerSubLevel.class)
                                    .invoke(resizing, sub);
                            request = request.getClass().getMethod("scaleTo", double.class).invoke(request, scale);
                            request = request.getClass().getMethod("propagate", boolean.class).invoke(request, true);
                            request = request.getClass().getMethod("unsupported").invoke(request);
                            shrink[0] = String.valueOf(request.getClass().getMethod("submit").invoke(request));
                        } catch (ReflectiveOperationException e) {
                            shrink[0] = "failed: " + e;
                        }
                    }
                })
                .thenIdle(wait)
                .thenExecuteFor(end, () -> {
                    SubLevel sub = walker.get();
                    if (sub == null) {
                        return;
                    }
                    WalkerCoreBlockEntity core = core(level, sub);
                    if (core == null) {
                        return;
                    }
                    int t = tick[0]++;
                    int key = 256;
                    if (t < 3) {
                        key |= 0x8000;
                    }
                    if (t >= 60 && t < 60 + forward) {
                        key |= 1;
                    }
                    startMotor(level, core);
                    core.receiveInput(key, level.getGameTime());
                    if (t == 60) {
                        start[0] = position(sub);
                    }
                    if (t == 60 + forward) {
                        travelled[0] = position(sub).subtract(start[0]).horizontalDistance();
                    }
                    // The samples at end - 21 and end - 1 are 20 ticks, one second, apart, and
                    // their difference is the rise checked at the end.
                    if (t == end - 21) {
                        hull[0] = position(sub).y;
                    }
                    if (t == end - 1) {
                        hull[1] = position(sub).y;
                    }
                    if (t >= end - 20) {
                        for (LegRuntime leg : core.walking()) {
                            if (leg.actualFoot != null) {
                                lowest[0] = Math.min(lowest[0], leg.actualFoot.y * core.frameScale - lowFloor);
                            }
                        }
                    }
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    SubLevel sub = walker.get();
                    if (sub == null) {
                        h.fail(testName + ": no sub-level after assembly (" + error + ")");
                    }
                    WalkerCoreBlockEntity core = core(level, sub);
                    if (core == null) {
                        h.fail(testName + ": no walker core");
                    }
                    double rise = hull[1] - hull[0];
                    TorbeVia.LOGGER.info("[gametest] {}: scale {} ({}), flew {} blocks off the plateau, feet {} "
                                    + "blocks over the floor {} blocks below it, hull moved {} up in the last "
                                    + "second, flying {}, burnt {} mB of lava",
                            testName, fmt(core.frameScale), shrink[0], fmt(travelled[0]), fmt(lowest[0]),
                            drop, fmt(rise), core.flying, core.lavaBurnt);
                    if (Math.abs(core.frameScale - scale) > 0.05) {
                        h.fail(testName + ": scale " + fmt(core.frameScale) + ", not " + fmt(scale)
                                + " (" + shrink[0] + ")");
                    }
                    if (core.lavaBurnt <= 0) {
                        h.fail(testName + ": flew without burning lava");
                    }
                    if (travelled[0] < 20) {
                        h.fail(testName + ": flew only " + fmt(travelled[0]) + " blocks, not off the plateau");
                    }
                    if (!core.flying) {
                        h.fail(testName + ": no longer flying");
                    }
                    // The accepted band is 1 to 6 blocks times the scale, e.g. 0.5 to 3 at scale
                    // 0.5.
                    if (lowest[0] > 6.0 * scale || lowest[0] < 1.0 * scale) {
                        h.fail(testName + ": hovers with the feet " + fmt(lowest[0])
                                + " blocks over the low floor, not " + fmt(3.0 * scale) + "-" + fmt(4.0 * scale));
                    }
                    // The allowed drift is 0.4 blocks a second up to scale 1 and grows with larger
                    // scales: 1.2 at scale 3.0.
                    if (Math.abs(rise) > 0.4 * Math.max(1.0, scale)) {
                        h.fail(testName + ": still going " + (rise > 0 ? "up" : "down") + " hovering ("
                                + fmt(rise) + " blocks in a second)");
                    }
                    h.succeed();
                });
    }

    /**
     * Every item of the mod is the result of one of its recipes, and the processing recipes load
     * with their Create recipe types.
     */
    @GameTest(template = "walker_arena", batch = "recipes")
    public static void everyItemHasARecipe(GameTestHelper h) {
        RecipeManager recipes = h.getLevel().getRecipeManager();
        Set<Item> made = new HashSet<>();
        for (RecipeHolder<?> holder : recipes.getRecipes()) {
            if (!holder.id().getNamespace().equals("let_it_walk")) {
                continue;
            }
            // A processing recipe can have an empty plain result, so its first rollable result is
            // counted as well below.
            ItemStack out = holder.value().getResultItem(h.getLevel().registryAccess());
            if (!out.isEmpty()) {
                made.add(out.getItem());
            }
            if (holder.value() instanceof ProcessingRecipe<?, ?> p && !p.getRollableResults().isEmpty()) {
                made.add(p.getRollableResults().get(0).getStack().getItem());
            }
        }
        for (DeferredHolder<Item, ? extends Item> item : ModContent.ITEMS.getEntries()) {
            // Sequenced-assembly intermediates and the tab section item are exempt from needing a
            // recipe.
            if (item.get() instanceof SequencedAssemblyItem || item.get() == ModContent.TAB_SECTION.get()
                    || made.contains(item.get())) {
                continue;
            }
            // fail throws, so only the first item without a recipe is reported.
            h.fail(String.valueOf(item.getId()) + " has no recipe");
        }
        String[][] processing = {{"mixing/klaxium_ingot", "create:mixing"},
                {"pressing/klaxium_sheet", "create:pressing"},
                {"cutting/klaxium_spike", "create:cutting"},
                {"item_application/klaxium_casing_from_log", "create:item_application"},
                {"item_application/klaxium_casing_from_wood", "create:item_application"},
                {"sequenced_assembly/articulation_unit", "create:sequenced_assembly"},
                {"sequenced_assembly/stabilization_module", "create:sequenced_assembly"},
                {"sequenced_assembly/jet_nozzle", "create:sequenced_assembly"}};
        for (String[] p : processing) {
            Optional<RecipeHolder<?>> r = recipes.byKey(ResourceLocation.fromNamespaceAndPath("let_it_walk", p[0]));
            if (r.isEmpty()) {
                h.fail("recipe " + p[0] + " did not load");
            } else if (!String.valueOf(BuiltInRegistries.RECIPE_TYPE.getKey(r.get().value().getType())).equals(p[1])) {
                h.fail("recipe " + p[0] + " is not " + p[1]);
            }
        }
        h.succeed();
    }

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

    /**
     * The spider walks down into a lake, along its deep bed and out up the far bank instead of
     * floating across.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 1400, batch = "builtSpiderSinks")
    public static void builtSpiderSinks(final GameTestHelper h) {
        final String name = "built_spider/sink";
        // An empty filter runs every test. Otherwise a test whose name does not contain the filter
        // passes at once. Only an exact match turns on the per-tick debug log below.
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        // This arena spans x -16..16 and z -20..109 around the pad, clear of the other tests'
        // pads.
        final BlockPos pad = new BlockPos(9696, 100, 0);
        final int shore = 12;
        final int deep = 12;
        final int lake = 50;
        final int far = 62;
        forceChunks(level, pad, true);

        for (int x = -16; x <= 16; x++) {
            for (int z = -20; z < 110; z++) {
                // Bed profile along z: bank level 0 before z 12, a flat bed at -12 up to z 49,
                // then a ramp rising one block per block from z 50 (-11) to z 61 (0), which meets
                // the far bank at z 62.
                final int floor = z < shore || z >= far ? 0
                        : z < lake ? -12 : -12 + (z - lake + 1);
                final boolean wall = Math.abs(x) == 16;
                for (int y = -13; y < 30; y++) {
                    // The y -13 layer is always stone because the floor is never below -12. The
                    // stone rows at |x| = 16 hold the water in at the sides.
                    final BlockState b = y <= floor || (wall && y <= 0) ? Blocks.STONE.defaultBlockState()
                            : y <= 0 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    // UPDATE_CLIENTS sends the change to clients without neighbour updates, unlike
                    // the UPDATE_ALL used in the other arenas.
                    level.setBlock(pad.offset(x, y, z), b, Block.UPDATE_CLIENTS);
                }
            }
        }
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        // Search box for the assembled body. It reaches z 140, past the built arena, so the body
        // is still found after it walks out on the far bank.
        final BoundingBox3d box = new BoundingBox3d(pad.getX() - 30, pad.getY() - 16, pad.getZ() - 30,
                pad.getX() + 30, pad.getY() + 40, pad.getZ() + 140);
        // Returns the first intersecting sub-level that has a walker core, or null until one
        // exists.
        final Supplier<SubLevel> body = () -> {
            for (final SubLevel s : Sable.HELPER.getAllIntersecting(level, box)) {
                if (WalkerTracker.coreOf(s) != null) return s;
            }
            return null;
        };
        // The water surface sits on top of the water block at pad height. Depths below are
        // measured from it, negative meaning under the surface.
        final double level0 = pad.getY() + Blocks.WATER.defaultBlockState().getFluidState().getOwnHeight();
        // Holds the lowest depth seen, so a more negative value means deeper. It stays at
        // MAX_VALUE if the body was never found.
        final double[] maxDepth = {Double.MAX_VALUE};
        final int[] deepTicks = new int[2]; // [0] ticks over the bed, [1] of which on >= 3 feet
        final boolean[] reachedFar = new boolean[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(1200, () -> {
                    final SubLevel sub = body.get();
                    final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null) return;
                    startMotor(level, core);
                    // 257 is 0x101: bit 0 held for forward, with 1 in the field from bit 8 that
                    // the tilt test uses for its gear.
                    core.receiveInput(257, level.getGameTime());
                    final Vec3 com = position(sub);
                    final double depth = com.y - level0;
                    maxDepth[0] = Math.min(maxDepth[0], depth);
                    final double traveled = com.z - pad.getZ();
                    // Logs every 10 ticks, once the body is 8 blocks in, and only when the filter
                    // names exactly this test.
                    if (name.equals(filter) && level.getGameTime() % 10 == 0 && traveled > 8) {
                        final StringBuilder legs = new StringBuilder();
                        for (final LegRuntime lr : core.walking()) {
                            legs.append(String.format(Locale.ROOT, " [%d/%d %s%s b%d a(%.1f,%.1f)]",
                                    lr.side, lr.order, lr.state == LegRuntime.State.SWING ? "swing" : "stand",
                                    lr.grounded ? "" : " hang", lr.blockedTicks,
                                    lr.anchor.y - pad.getY(), lr.anchor.z - pad.getZ()));
                        }
                        TorbeVia.LOGGER.info("[sink] z={} y={} stance={} support={} comSupported={} lag={} hErr={} vel={}{}",
                                fmt(traveled), fmt(com.y - level0), core.stanceCount,
                                fmt(core.supportScale), core.comSupported, fmt(core.gaitLag),
                                fmt(core.heightError), core.targetVelocity, legs.toString());
                    }
                    // The 20..46 window stays inside the flat bed (z 12..49), with margin on both
                    // sides so the shore slope and ramp are not counted.
                    if (traveled > 20 && traveled < 46) {
                        deepTicks[0]++;
                        if (core.stanceCount >= 3) deepTicks[1]++;
                    }
                    // Two blocks past where the ramp reaches bank level, with at least three feet
                    // down, counts as walked out.
                    if (traveled > far + 2 && core.stanceCount >= 3) reachedFar[0] = true;
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    final SubLevel sub = body.get();
                    if (sub == null) {
                        h.fail("built_spider/sink: no sub-level after assembly (" + result + ")");
                        return;
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: went {} blocks under the surface, over the deep bed {} ticks ({} of them on three feet or more), walked out on the far bank {}, ended at z {}",
                            name, fmt(-maxDepth[0]), deepTicks[0], deepTicks[1], reachedFar[0],
                            fmt(position(sub).z - pad.getZ()));
                    final WalkerCoreBlockEntity core = core(level, sub);
                    if (core != null) {
                        TorbeVia.LOGGER.info("[gametest] {}: stepped into the air {} times, nowhere to step {} leg-ticks, let go {} times, {} feet planted",
                                name, core.airSteps, core.blockedTotal, core.letGo, core.stanceCount);
                    }
                    // Pass needs all of these: at least 3 blocks under the surface, at least 40
                    // ticks over the bed, and three or more feet down on at least 80% of them. For
                    // example, 50 bed ticks need 40 on three feet.
                    if (maxDepth[0] > -3.0) {
                        h.fail(name + ": stayed up at the surface (" + fmt(-maxDepth[0])
                                + " blocks under at most): it floated");
                    } else if (deepTicks[0] < 40) {
                        h.fail(name + ": crossed the deep part in only " + deepTicks[0] + " ticks");
                    } else if (deepTicks[1] < deepTicks[0] * 0.8) {
                        h.fail(name + ": had three feet down on the bed only " + deepTicks[1]
                                + " of " + deepTicks[0] + " ticks");
                    } else if (!reachedFar[0]) {
                        h.fail(name + ": never walked out up the far bank");
                    } else {
                        h.succeed();
                    }
                });
    }

    /** Flooding the pad puts the jets out, they stay out in the water and start again on land. */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "builtJetSpiderWater")
    public static void builtJetSpiderFloods(final GameTestHelper h) {
        final String name = "built_jet_spider/water";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = new BlockPos(9600, 100, 0);
        forceChunks(level, pad, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 30; z++) {
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = 1; y < 30; y++) {
                    level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_JET_SPIDER, pad.getY() + 1).getString();
        // Counts only ticks on which the core was found, so the flood and key timings below are
        // relative to assembly.
        final int[] tick = new int[1];
        // [0] flying before the flood, [1] ticks after the flood until the jets went out (-1 never),
        // [2] flew in the water, [3] flew again on land.
        final int[] seen = {0, -1, 0, 0};
        // Fills x -12..12, z -10..12, y 1..6. With water, the outer ring becomes glass to hold the
        // pool. Filling with air clears the ring too.
        final Consumer<BlockState> flood = fill -> {
            for (int px = -12; px <= 12; px++) {
                for (int pz = -10; pz <= 12; pz++) {
                    for (int y = 1; y <= 6; y++) {
                        final boolean wall = Math.abs(px) == 12 || pz == -10 || pz == 12;
                        level.setBlock(pad.offset(px, y, pz),
                                wall && fill.is(Blocks.WATER) ? Blocks.GLASS.defaultBlockState() : fill,
                                Block.UPDATE_CLIENTS);
                    }
                }
            }
        };

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(260, () -> {
                    final SubLevel sub = find(h, pad);
                    final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null) return;
                    final int t = tick[0]++;
                    if (t == 60) flood.accept(Blocks.WATER.defaultBlockState());
                    if (t == 120) flood.accept(Blocks.AIR.defaultBlockState());
                    // G is pressed at the start, once in the water and once back on land.
                    final boolean ascend = t < 3 || (t >= 90 && t < 93) || (t >= 170 && t < 173);
                    startMotor(level, core);
                    // 0x100 sets 1 in the gear field and 32768 (0x8000) is the G bit, as the tilt
                    // test's keys show.
                    core.receiveInput(0x100 | (ascend ? 32768 : 0), level.getGameTime());
                    // Take-off is checked in the last ten ticks before the flood at t 60.
                    if (t >= 50 && t < 60 && core.flying) seen[0] = 1;
                    // Records the first dry-out tick after the flood as an offset from t 60, so
                    // the value is 1..59, or -1 if the jets never went out.
                    if (t > 60 && t < 120 && !core.flying && seen[1] < 0) seen[1] = t - 60;
                    // Flight from t 66 on while flooded is a failure. This leaves the same
                    // five-tick grace the check below allows.
                    if (t >= 66 && t < 120 && core.flying) seen[2] = 1;
                    // Checked from ten ticks after the third G press until the end.
                    if (t >= 180 && core.flying) seen[3] = 1;
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    final SubLevel sub = find(h, pad);
                    if (sub == null) {
                        h.fail(name + ": no sub-level after assembly (" + result + ")");
                        return;
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: flying before {}, jets out {} ticks after the flood, flew in the water {}, flew again on land {}",
                            name, seen[0] == 1, seen[1], seen[2] == 1, seen[3] == 1);
                    if (seen[0] != 1) h.fail(name + ": never took off");
                    // The jets must go out within five ticks of the flood.
                    if (seen[1] < 0 || seen[1] > 5) {
                        h.fail(name + ": the jets did not go out in the water (" + seen[1] + ")");
                    }
                    if (seen[2] == 1) h.fail(name + ": the jets started in the water");
                    if (seen[3] != 1) h.fail(name + ": G did not start the jets again on land");
                    h.succeed();
                });
    }

    /** No lava, no lift; lava poured into the core makes the walker fly. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "builtJetSpiderNoFuel")
    public static void builtJetSpiderNoFuel(final GameTestHelper h) {
        final String name = "built_jet_spider/no_fuel";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = new BlockPos(9312, 100, 0);
        forceChunks(level, pad, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 30; z++) {
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = 1; y < 30; y++) {
                    level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_JET_SPIDER, pad.getY() + 1).getString();
        final int[] tick = new int[1];
        // [0] flew before lava was poured in, [1] flew after
        final boolean[] flew = new boolean[2];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(100, () -> {
                    final SubLevel sub = find(h, pad);
                    final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null) return;
                    final int t = tick[0]++;
                    // The tank is removed first; at t=40 lava is poured into the core from behind.
                    if (t == 0) {
                        // Removing the tank at t 0 leaves the core with no fuel for the first 40
                        // ticks.
                        level.setBlock(WalkerFuel.tankPos(core), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                    if (t == 40) {
                        // The lava goes in through the block capability on the face opposite
                        // FACING, the core's back. If no handler is exposed, nothing is filled and
                        // the after-lava check fails.
                        final IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK,
                                core.getBlockPos(), core.getBlockState().getValue(SimpleFacingBlock.FACING).getOpposite());
                        if (handler != null) {
                            // 1000 mB is one bucket of lava.
                            handler.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE);
                        }
                    }
                    // G is pressed five ticks after the tank is removed and five ticks after the
                    // lava, three ticks each time.
                    final boolean ascend = (t >= 5 && t < 8) || (t >= 45 && t < 48);
                    startMotor(level, core);
                    core.receiveInput(0x100 | (ascend ? 32768 : 0), level.getGameTime());
                    // Flight before t 40 counts as flight without lava.
                    if (t < 40) {
                        flew[0] |= core.flying;
                    } else {
                        flew[1] |= core.flying;
                    }
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    if (find(h, pad) == null) {
                        h.fail(name + ": no sub-level after assembly (" + result + ")");
                        return;
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: took off without lava: {}, on lava in the core: {}",
                            name, flew[0], flew[1]);
                    if (flew[0]) h.fail(name + ": took off without lava");
                    if (!flew[1]) h.fail(name + ": did not take off on lava in the core");
                    h.succeed();
                });
    }

    /**
     * Fifth gear should tip the jet spider's hull further while flying forward than first gear
     * does.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 700, batch = "builtJetSpiderTilt")
    public static void builtJetSpiderTiltsWithSpeed(final GameTestHelper h) {
        final String name = "built_jet_spider/tilt";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = new BlockPos(9408, 100, 0);
        forceChunks(level, pad, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 120; z++) {
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = 1; y < 30; y++) {
                    level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_JET_SPIDER, pad.getY() + 1).getString();
        final int[] tick = new int[1];
        // Largest hull tilt in degrees while moving forward: [0] in first gear, [1] in fifth.
        final double[] pitch = new double[2];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(400, () -> {
                    final SubLevel sub = find(h, pad);
                    final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null) return;
                    final int t = tick[0]++;
                    // First gear until t=220, then fifth; G at the start and forward for a stretch in each gear.
                    final int gear = t < 220 ? 0 : 4;
                    // The gear goes in bits 8 and up: 0 is first gear and 4 is fifth.
                    int keys = gear << 8;
                    if (t < 3) keys |= 0x8000;
                    // Forward is held t 60..159 in first gear and t 260..289 in fifth.
                    if ((t >= 60 && t < 160) || (t >= 260 && t < 290)) keys |= 1;
                    startMotor(level, core);
                    core.receiveInput(keys, level.getGameTime());
                    // Tilt is the angle between the hull's up axis and world up.
                    final Vector3d hullUp = sub.logicalPose().orientation()
                            .transform(new Vector3d(0.0, 1.0, 0.0));
                    // Clamped because rounding can push y slightly past ±1, and acos would then
                    // return NaN and spoil the maximum.
                    final double tipped = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, hullUp.y))));
                    // Sampling starts 40 ticks into the first-gear run and 10 ticks into the
                    // fifth-gear run, after the hull has had time to lean.
                    if ((t >= 100 && t < 160)) pitch[0] = Math.max(pitch[0], tipped);
                    if ((t >= 270 && t < 290)) pitch[1] = Math.max(pitch[1], tipped);
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    if (find(h, pad) == null) {
                        h.fail(name + ": no sub-level after assembly (" + result + ")");
                        return;
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: pitched {} deg in first gear, {} deg in fifth",
                            name, fmt(pitch[0]), fmt(pitch[1]));
                    // Fifth gear must tilt at least five degrees more than first.
                    if (pitch[1] < pitch[0] + 5) {
                        h.fail(name + ": fifth gear pitched " + fmt(pitch[1]) + " deg, hardly more than first ("
                                + fmt(pitch[0]) + ")");
                    } else {
                        h.succeed();
                    }
                });
    }

    /** The climbing spider walks up a wall in front of it and over onto its top. */
    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "builtClimbSpiderClimbs")
    public static void builtClimbSpiderClimbsAWall(final GameTestHelper h) {
        final String name = "built_climb_spider/wall";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = new BlockPos(8544, 100, 0);
        forceChunks(level, pad, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 40; z++) {
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = 1; y < 40; y++) {
                    // The wall is stone at z 13..15, three blocks thick and 24 high (y 1..24).
                    level.setBlock(pad.offset(x, y, z),
                            z >= 13 && z <= 15 && y <= 24 ? Blocks.STONE.defaultBlockState()
                                    : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        final double floorY = pad.getY() + 1;
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_CLIMB_SPIDER, pad.getY() + 1).getString();
        // [0] highest climb above the start, [1] largest hull tilt in degrees, [2] >= 100 once it stood on top
        final double[] best = new double[3];
        final double[] start = new double[1];
        final int[] tick = new int[1];
        final boolean[] onWall = new boolean[1];
        final Set<String> earned = new HashSet<>();

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(600, () -> {
                    final SubLevel sub = find(h, pad);
                    if (sub == null) return;
                    final WalkerCoreBlockEntity core = core(level, sub);
                    if (core == null) return;
                    // The start height is taken on the first tick the core is found.
                    if (tick[0]++ == 0) start[0] = position(sub).y;
                    startMotor(level, core);
                    core.receiveInput(257, level.getGameTime());
                    final double up = position(sub).y - start[0];
                    // The set keeps each advancement id once, however many ticks report it.
                    earned.addAll(WalkerAdvancements.earned(core, 1));
                    // A surface normal with y under 0.3 is close to horizontal, which means it is
                    // standing on the wall. Once seen, this stays true.
                    onWall[0] |= core.surfaceUp.y < 0.3;
                    // Level again, well above the start, on three feet or more: it is on top of the wall.
                    if (onWall[0] && core.surfaceUp.y > 0.9 && up > 20.0 && core.stanceCount >= 3) {
                        // Any value of 100 or more marks standing on top. The extra amount is the
                        // stance count.
                        best[2] = Math.max(best[2], 100 + core.stanceCount);
                    }
                    final double tilt = Math.toDegrees(Math.acos(Math.max(-1.0,
                            Math.min(1.0, sub.logicalPose().orientation().transform(new Vector3d(0.0, 1.0, 0.0)).y))));
                    best[1] = Math.max(best[1], tilt);
                    best[0] = Math.max(best[0], up);
                    // The tick counter is already incremented here, so this logs every 40 ticks
                    // starting at tick 40.
                    if (tick[0] % 40 == 0) {
                        TorbeVia.LOGGER.info("[climb] t={} lag={} seek=({}, {}) blocked={} up={} surfaceUp=({}, {}, {}) target={} tilt={} stance={} hErr={} z={}",
                                tick[0], fmt(core.gaitLag), fmt(core.targetVelocity.x),
                                fmt(core.targetVelocity.z), core.blockedTotal, fmt(up), fmt(core.surfaceUp.x),
                                fmt(core.surfaceUp.y), fmt(core.surfaceUp.z), core.targetUp, fmt(tilt),
                                core.stanceCount, fmt(core.heightError), fmt(position(sub).z - pad.getZ()));
                    }
                })
                .thenExecute(() -> {
                    final SubLevel sub = find(h, pad);
                    forceChunks(level, pad, false);
                    if (sub == null) {
                        h.fail(name + ": no sub-level after assembly (" + result + ")");
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: climbed {} blocks up the wall, hull turned up to {} deg, took the wall for ground {}, stood on its top {}",
                            name, fmt(best[0]), fmt(best[1]), onWall[0], best[2] >= 100.0);
                    if (!onWall[0]) h.fail(name + ": never took the wall for its ground");
                    // Passing needs the hull to turn at least 60 degrees, climb at least 8 blocks,
                    // stand on top, and earn "up_the_wall".
                    if (best[1] < 60.0) {
                        h.fail(name + ": the hull turned only " + fmt(best[1]) + " deg up onto the wall");
                    }
                    if (best[0] < 8.0) h.fail(name + ": climbed only " + fmt(best[0]) + " blocks");
                    if (best[2] < 100.0) h.fail(name + ": never got over the top of the wall onto it");
                    if (!earned.contains("up_the_wall")) h.fail(name + ": the pilot would not get Up the Wall");
                    h.succeed();
                });
    }

    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "builtClimbSpiderStaysOnFlat")
    public static void builtClimbSpiderStaysOnFlatGround(final GameTestHelper h) {
        flat(h, 90, DemoWalkers.Type.BUILT_CLIMB_SPIDER);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "builtSpiderOnFlat")
    public static void builtSpiderOnFlatGround(final GameTestHelper h) {
        flat(h, 91, DemoWalkers.Type.BUILT_SPIDER);
    }

    /** Mean hull jerk of each type's flat run, keyed by type, so the climbing spider can be judged against the plain spider. */
    private static final Map<DemoWalkers.Type, Double> FLAT_JERK = new ConcurrentHashMap<>();

    /** Builds a walker on a flat grass floor and drives it: it must never take the floor for a wall, no planted foot may sink into the ground, and the climbing spider must switch its suction with G and walk no jerkier than the plain spider. */
    private static void flat(GameTestHelper helper, int slot, DemoWalkers.Type type) {
        // An empty filter runs every test. Otherwise a test whose name does not contain the filter
        // passes without running.
        String name = type.id() + "/flat";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // Slots sit 96 blocks apart along x. The widest floor here spans 80 blocks (x -40 to 39),
        // so neighbouring tests leave a gap of at least 16 blocks between them. Slot 92, for
        // example, starts at x 8832.
        BlockPos pad = new BlockPos(slot * 96, 100, 0);
        // Chunks are forced before any block is set and must be released on every exit path.
        forceChunks(level, pad, true);
        // The floor is 80 by 120 blocks, running further toward +z, the direction the walker is
        // built facing. Each column gets air below, bedrock, two dirt, grass, then 26 blocks of
        // air.
        for (int x = -40; x < 40; x++) {
            for (int z = -40; z < 80; z++) {
                for (int y = -4; y < 0; y++) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(pad.offset(x, 0, z), Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(pad.offset(x, 1, z), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(pad.offset(x, 2, z), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(pad.offset(x, 3, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = 4; y < 30; y++) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // The grass block fills pad.y+3 to pad.y+4, so its top face, where feet should rest, is at
        // pad.y+4.
        double floorY = pad.getY() + 4;
        String result = DemoWalkers.build(level, pad.above(4), Direction.SOUTH, type, pad.getY() + 4).getString();
        // The one-element arrays let the test lambdas update these values. worst[0] is the lowest
        // up.y seen, starting at level (1.0). worst[1] is the deepest planted foot relative to the
        // grass; it stays at MAX_VALUE, and so passes, if no foot is ever planted while upright.
        double[] worst = {1.0, Double.MAX_VALUE};
        double[] jerk = new double[2];
        String[] suction = {null};
        Vec3[] lastV = new Vec3[1];
        int[] tick = new int[1];
        helper.startSequence().thenIdle(80).thenExecuteFor(600, () -> {
            SubLevel sub = find(helper, pad);
            if (sub == null) return;
            WalkerCoreBlockEntity core = core(level, sub);
            if (core == null) return;
            // The tick count only advances once the sub-level and core exist, so the schedule
            // below is timed from the first tick with a core, not from the end of the idle.
            int t = tick[0]++;
            int keys = 256;
            if (t == 5 || t == 25) keys |= 0x8000; // G pressed twice: suction off, then back on
            // Each check runs ten ticks after its G press, giving the core time to switch. Only
            // the climbing spider is held to it.
            if (t == 15 && type == DemoWalkers.Type.BUILT_CLIMB_SPIDER
                    && (!core.suctionOff || core.climbing)) suction[0] = "G did not switch the suction off";
            if (t == 35 && type == DemoWalkers.Type.BUILT_CLIMB_SPIDER
                    && (core.suctionOff || !core.climbing)) suction[0] = "G did not switch the suction back on";
            // The held keys change every 150 ticks.
            if (t < 150) keys |= 5;
            else if (t < 300) keys |= 0x29;
            else if (t < 450) keys |= 0x24;
            else keys |= 0x201;
            startMotor(level, core);
            core.receiveInput(keys, level.getGameTime());
            // up.y stays at 1 on level ground and drops when the core takes some surface for a
            // wall.
            worst[0] = Math.min(worst[0], core.surfaceUp.y);
            // Once the gait has settled: sum how far the hull's velocity changes from one tick to the next.
            if (t >= 480 && sub instanceof ServerSubLevel ss) {
                RigidBodyHandle handle = RigidBodyHandle.of(ss);
                if (handle != null) {
                    Vector3d v = handle.getLinearVelocity(new Vector3d());
                    Vec3 now = new Vec3(v.x, v.y, v.z);
                    // The first sample only seeds the previous velocity; it adds no jerk.
                    if (lastV[0] != null) {
                        jerk[0] += now.distanceTo(lastV[0]);
                        jerk[1]++;
                    }
                    lastV[0] = now;
                }
            }
            if (core.upright()) {
                for (LegRuntime leg : core.walking()) {
                    // A negative value means the anchor is below the grass surface. Only upright
                    // poses count.
                    if (leg.grounded) worst[1] = Math.min(worst[1], leg.anchor.y - floorY);
                }
            }
        }).thenExecute(() -> {
            // helper.fail throws, so the forced chunks are released before any check that may
            // fail.
            forceChunks(level, pad, false);
            if (find(helper, pad) == null) helper.fail(name + ": no sub-level after assembly (" + result + ")");
            // With no samples the mean is 0, not NaN.
            double meanJerk = jerk[1] == 0 ? 0 : jerk[0] / jerk[1];
            // The result is stored before any check can fail. The climbing spider is compared only
            // when the plain spider's run has already stored its value; otherwise the comparison
            // is skipped.
            FLAT_JERK.put(type, meanJerk);
            TorbeVia.LOGGER.info("[gametest] {}: up stayed at y >= {}, planted feet down to {} blocks from the grass, hull velocity changed {} blocks/s a tick walking", name, fmt(worst[0]), fmt(worst[1]), fmt(meanJerk));
            if (suction[0] != null) helper.fail(name + ": " + suction[0]);
            // The climber may not walk much more jerkily than the spider on plain feet.
            Double plain = FLAT_JERK.get(DemoWalkers.Type.BUILT_SPIDER);
            // The allowed jerk is 30% over the plain spider's plus 0.05. For example, a plain
            // value of 0.2 allows up to 0.31.
            if (type == DemoWalkers.Type.BUILT_CLIMB_SPIDER && plain != null && meanJerk > plain * 1.3 + 0.05) {
                helper.fail(name + ": walks jerkily (" + fmt(meanJerk) + " against " + fmt(plain) + " on plain feet)");
            }
            if (worst[0] < 0.95) helper.fail(name + ": took something on flat ground for a wall (up y " + fmt(worst[0]) + ")");
            if (worst[1] < -0.3) helper.fail(name + ": a foot held on " + fmt(-worst[1]) + " blocks under the grass (through the ground)");
            helper.succeed();
        });
    }

    /** The jet spider makes a charged jump. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtJetSpiderJumps")
    public static void builtJetSpiderJumpsHigh(GameTestHelper helper) { run(helper, 92, DemoWalkers.Type.BUILT_JET_SPIDER, Scenario.JUMP_CHARGED); }

    /** A 48 by 48 stone pad with clear air above it. */
    private static BlockPos flatPad(ServerLevel level, int slot) {
        // The 48 by 48 stone pad uses the same 96-block slot spacing as the grass floor.
        BlockPos pad = new BlockPos(slot * 96, 100, 0);
        forceChunks(level, pad, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -24; z < 24; z++) {
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = 1; y < 20; y++) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        return pad;
    }

    /** A horizontal leg hinge with a swivel on top of it near the core: the hip of a built leg. */
    @Nullable
    private static BlockPos hipHinge(ServerLevel level, BlockPos core) {
        // The search covers 12 blocks around the core horizontally, 12 below it and 4 above. The
        // first match in iteration order wins. The positions handed out are reused mutable ones,
        // so the one returned must be made immutable.
        for (BlockPos p : BlockPos.betweenClosed(core.offset(-12, -12, -12), core.offset(12, 4, 12))) {
            BlockState st = level.getBlockState(p);
            if (st.is(ModContent.LEG_HINGE.get())
                    && st.getValue(LegJointBlock.FACING).getAxis().isHorizontal()
                    && level.getBlockState(p.above()).is(ModContent.LEG_SWIVEL.get())) return p.immutable();
        }
        return null;
    }

    /** A block set beside a locked hip hinge before assembly stays in the world and is not taken into the walker. */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "jointLock")
    public static void lockedJointKeepsOutNewBlocks(GameTestHelper helper) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/lock".contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 93);
        // The walker is only placed, not assembled, so the lock and the extra block are in place
        // before assembly runs below.
        BlockPos core = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1);
        BlockPos hinge = hipHinge(level, core);
        if (hinge == null) {
            // Chunks are released before the failing call, which throws.
            forceChunks(level, pad, false);
            helper.fail("no hip hinge found");
            return;
        }
        // Lock the hip hinge and put a block beside it.
        Direction out = level.getBlockState(hinge).getValue(LegJointBlock.FACING);
        // This is the horizontal neighbour clockwise of the hinge's facing, so it lies beside the
        // hinge rather than in the direction it faces.
        BlockPos besideHinge = hinge.relative(out.getClockWise());
        if (level.getBlockEntity(hinge) instanceof LegJointBlockEntity j) j.setLocked(Direction.UP);
        level.setBlock(besideHinge, Blocks.DIAMOND_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        String result = BuiltLegAssembler.assemble(level, core).getString();
        helper.startSequence().thenIdle(20).thenExecute(() -> {
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] built_spider/lock: assembled ({}); the block by the locked hinge is {} the world",
                    result, level.getBlockState(besideHinge).is(Blocks.DIAMOND_BLOCK) ? "still in" : "gone from");
            if (!level.getBlockState(besideHinge).is(Blocks.DIAMOND_BLOCK))
                helper.fail("the block put by a locked joint was taken into the walker");
            helper.succeed();
        });
    }

    /** A block set on a built leg's thigh stays where it was put instead of being moved into the hull. */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "blockOnLeg")
    public static void blockPutOnALegStaysOnIt(GameTestHelper helper) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/legblock".contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 94);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        BlockPos[] put = new BlockPos[1];
        helper.startSequence().thenIdle(60).thenExecute(() -> {
            SubLevel sub = find(helper, pad);
            WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null) {
                forceChunks(level, pad, false);
                helper.fail("not assembled (" + result + ")");
                return;
            }
            // Put a block on the thigh, next to the hip hinge.
            BuiltLeg leg = core.walking().get(0).built;
            // Joint 1 is the hip, whose child plot lies in the thigh.
            BuiltLeg.Joint hip = leg.joints.get(1);
            BlockPos hingeInThigh = BlockPos.containing(hip.childPlot);
            Direction out = Direction.NORTH;
            // NORTH is the fallback. When several sides are occupied, the last one in plane order
            // wins. The new block goes one above that neighbour.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (!level.getBlockState(hingeInThigh.relative(d)).isAir()) out = d;
            }
            put[0] = hingeInThigh.relative(out).above();
            level.setBlock(put[0], Blocks.DIAMOND_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            BuiltLegAssembler.markEdited();
        }).thenIdle(80).thenExecute(() -> {
            forceChunks(level, pad, false);
            // This is read 80 ticks after the block was set and the edit marked.
            boolean stayed = level.getBlockState(put[0]).is(Blocks.DIAMOND_BLOCK);
            TorbeVia.LOGGER.info("[gametest] built_spider/legblock: the block put on the thigh {}", stayed ? "stayed on it" : "moved away");
            if (!stayed) helper.fail("the block put on the leg was moved off it (into the hull)");
            helper.succeed();
        });
    }

    /** A pasted walker gets its own leg bodies and walker id, stands up and walks, and the original keeps its legs. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "blueprintCopy")
    public static void pastedWalkerIsItsOwn(GameTestHelper helper) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // The && binds tighter than ||, so the test passes at once either when the filter does not
        // match or when the schematic mod is absent.
        if (!filter.isEmpty() && !"built_spider/blueprint".contains(filter)
                || !net.neoforged.fml.ModList.get().isLoaded("sable_schematic_api")) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 95);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        Set<UUID> originalLegs = new java.util.HashSet<>();
        SubLevel[] original = new SubLevel[1];
        int[] placed = new int[1];
        Vec3[] copyStart = new Vec3[1];
        double[] copyMoved = new double[1];
        double[] copyHeight = new double[1];
        helper.startSequence().thenIdle(60).thenExecute(() -> {
            original[0] = find(helper, pad);
            WalkerCoreBlockEntity core = original[0] == null ? null : core(level, original[0]);
            if (core == null) {
                forceChunks(level, pad, false);
                helper.fail("not assembled (" + result + ")");
                return;
            }
            // The leg body ids taken before the paste, to show later that the original kept
            // exactly these.
            for (dev.torbevia.walker.LegRuntime leg : core.legs) originalLegs.addAll(leg.built.segments);
            Vec3 at = position(original[0]);
            // This copies everything within 12 blocks of the original and pastes it 20 blocks
            // along +x.
            placed[0] = PhotomancyCompat.copy(level, at, 12.0, at.add(20.0, 0.0, 0.0));
        }).thenIdle(60).thenExecuteFor(80, () -> {
            // Every sub-level other than the original that has a core is driven; copyStart is
            // taken from the first one seen.
            for (SubLevel s : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                if (s == original[0]) continue;
                WalkerCoreBlockEntity c = core(level, s);
                if (c == null) continue;
                if (copyStart[0] == null) copyStart[0] = position(s);
                startMotor(level, c);
                c.receiveInput(257, level.getGameTime());
                copyMoved[0] = position(s).subtract(copyStart[0]).horizontalDistance();
                copyHeight[0] = position(s).y - pad.getY();
            }
        }).thenExecute(() -> {
            WalkerCoreBlockEntity first = core(level, original[0]);
            WalkerCoreBlockEntity copy = null;
            for (SubLevel s : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                if (s == original[0]) continue;
                WalkerCoreBlockEntity c = core(level, s);
                // Only a core within 40 blocks of the original counts as the copy; when there are
                // several, the last one found wins.
                if (c != null && c != first && position(s).distanceTo(position(original[0])) < 40.0) copy = c;
            }
            forceChunks(level, pad, false);
            if (first == null) {
                helper.fail("the original walker is gone");
                return;
            }
            Set<UUID> firstNow = new java.util.HashSet<>();
            Set<UUID> copyLegs = new java.util.HashSet<>();
            for (dev.torbevia.walker.LegRuntime leg : first.legs) firstNow.addAll(leg.built.segments);
            if (copy != null) for (dev.torbevia.walker.LegRuntime leg : copy.legs) copyLegs.addAll(leg.built.segments);
            Set<UUID> shared = new java.util.HashSet<>(copyLegs);
            shared.retainAll(firstNow);
            TorbeVia.LOGGER.info("[gametest] built_spider/blueprint: pasted {} bodies; original {} legs ({} of its own as before), copy {} legs, {} bodies shared, copy id differs {}",
                    placed[0], first.legs.size(), firstNow.equals(originalLegs), copy == null ? 0 : copy.legs.size(), shared.size(),
                    copy != null && !copy.walkerId().equals(first.walkerId()));
            if (copy == null) helper.fail("no pasted walker found (" + placed[0] + " bodies pasted)");
            if (!firstNow.equals(originalLegs)) helper.fail("the original walker's legs changed after the paste");
            if (!shared.isEmpty()) helper.fail("the copy took " + shared.size() + " of the original's leg bodies");
            // When no copy was found, the fail above has already thrown, so copy is never null
            // here.
            if (copy.legs.size() != first.legs.size()) helper.fail("the copy has " + copy.legs.size() + " legs, not " + first.legs.size());
            if (copy.walkerId().equals(first.walkerId())) helper.fail("the copy has the original's walker id");
            TorbeVia.LOGGER.info("[gametest] built_spider/blueprint: the copy stands {} blocks over the floor and walked {} blocks", fmt(copyHeight[0]), fmt(copyMoved[0]));
            // The copy must stand at least 2.5 blocks over the pad and have moved at least 2
            // blocks horizontally during the 80 driven ticks.
            if (copyHeight[0] < 2.5) helper.fail("the copy is not up on its legs (" + fmt(copyHeight[0]) + " over the floor)");
            if (copyMoved[0] < 2.0) helper.fail("the copy walked only " + fmt(copyMoved[0]) + " blocks");
            helper.succeed();
        });
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "limbByHandSpider")
    public static void spiderLiftsALegByHand(GameTestHelper helper) { limbByHand(helper, 96, DemoWalkers.Type.BUILT_SPIDER, 1); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "limbByHandGiant")
    public static void giantLiftsAnArmByHand(GameTestHelper helper) { limbByHand(helper, 97, DemoWalkers.Type.BUILT_GIANT, 1); }

    /** The demo builds and assembles a walker far from the arena, where the chunk may not be loaded. */
    @GameTest(template = "walker_arena", timeoutTicks = 100, batch = "demoUnloaded")
    public static void demoBuildsInAnUnloadedChunk(GameTestHelper helper) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"demo/unloaded".contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // This spot is far outside any test pad, so the chunk may well be unloaded when the build
        // starts.
        BlockPos at = new BlockPos(12384, 0, 5000);
        boolean loaded = level.hasChunkAt(at);
        Component result = DemoWalkers.build(level, at, Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER);
        TorbeVia.LOGGER.info("[gametest] demo/unloaded: chunk loaded before {}, {}", loaded, result.getString());
        // Success is judged by the message's translation key, not its text, so it does not depend
        // on the language.
        if (result.getContents() instanceof TranslatableContents t && t.getKey().equals("let_it_walk.assembly.success")) {
            helper.succeed();
            return;
        }
        helper.fail("demo/unloaded: " + result.getString());
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsBiped")
    public static void bipedTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 120, DemoWalkers.Type.BUILT_BIPED); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsSpider")
    public static void spiderTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 121, DemoWalkers.Type.BUILT_SPIDER); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsAtat")
    public static void atatTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 122, DemoWalkers.Type.BUILT_ATAT); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsGiant")
    public static void giantTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 123, DemoWalkers.Type.BUILT_GIANT); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsTentacle")
    public static void tentacleTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 124, DemoWalkers.Type.BUILT_TENTACLE); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsGiantWide")
    public static void giantWideTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 125, DemoWalkers.Type.BUILT_GIANT_WIDE); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsGiantSwivel")
    public static void giantSwivelTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 126, DemoWalkers.Type.BUILT_GIANT_SWIVEL); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsJetSpider")
    public static void jetSpiderTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 127, DemoWalkers.Type.BUILT_JET_SPIDER); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsClimbSpider")
    public static void climbSpiderTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 128, DemoWalkers.Type.BUILT_CLIMB_SPIDER); }

    /** Drives a walker through limb chords and mouse sweeps and checks that the hull stays near the pad. */
    private static void twoLimbs(GameTestHelper h, int onSlot, DemoWalkers.Type type) {
        final String id = type.id() + "/two_limbs";
        final String only = System.getProperty("let_it_walk.testFilter", "");
        // With an empty filter every test runs. A test the filter does not name passes at once
        // instead of running.
        if (!only.isEmpty() && !id.contains(only)) { h.succeed(); return; }
        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, onSlot);

        // The build result is kept only to show in the failure message.
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();
        // These are one-element arrays so the tick lambdas can change state that lasts across
        // ticks.
        final SubLevel[] sub = new SubLevel[1];
        // The extremes start out inverted, so the first sample sets both of them.
        final double[] minH = {Double.MAX_VALUE}, maxH = {-Double.MAX_VALUE};
        final int[] steps = {0};
        final double[] mouse = new double[2];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    // Once found, the sub-level is kept, so later ticks follow the same hull even
                    // if a fresh lookup would give another one or none.
                    SubLevel s = sub[0] != null ? sub[0] : find(h, pad);
                    WalkerCoreBlockEntity core = s == null ? null : core(level, s);
                    // This returns before the step counter moves, so the schedule counts from the
                    // first tick the core has legs. If the core shows up late, fewer than 200
                    // steps run.
                    if (core == null || core.legs.isEmpty()) return;
                    sub[0] = s;
                    int step = steps[0]++;
                    startMotor(level, core);
                    // Between ticks 40 and 140 the forward bit is held, with bit 4 added in the first
                    // ten ticks of every forty; bit 0x100 is sent throughout.
                    int forward = step >= 40 && step < 140 ? 1 | (step % 40 < 10 ? 0b100 : 0) : 0;
                    core.receiveInput(forward | 0x100, level.getGameTime());

                    // The chord is 1, then 2, then alternates between 1 and 2, then none; the mouse
                    // returns to centre whenever the chord changes.
                    int key = step < 30 ? 1 : step < 100 ? 2 : step < 160 ? 1 + (step / 2) % 2 : 0;
                    // This repeats the chord formula from the line above for step - 1 and must be
                    // kept in step with it. At step 30 the key becomes 2 while prev is 1, and at
                    // step 100 the key becomes 1 while prev is 2. From 100 to 159 the key flips
                    // every two ticks, so the mouse recentres every two ticks there.
                    int prev = step == 0 ? 0 : (step - 1 < 30 ? 1 : step - 1 < 100 ? 2
                            : step - 1 < 160 ? 1 + ((step - 1) / 2) % 2 : 0);
                    if (key != prev) { mouse[0] = mouse[1] = 0; }
                    // Both axes move at once.
                    mouse[0] += 6.0 * Math.sin(step * 0.3);
                    mouse[1] += 6.0 * Math.cos(step * 0.21);
                    // Mouse deltas are sent as 14-bit values.
                    int mask = 0x3fff;
                    // Masking keeps the two's complement low 14 bits, so a delta of -3 goes out as
                    // 0x3ffd (16381). Totals beyond -8192..8191 wrap around.
                    core.receiveLimb(key, (int) Math.round(mouse[0]) & mask, (int) Math.round(mouse[1]) & mask);

                    // A removed hull is not sampled; the final check fails on isRemoved.
                    if (s.isRemoved()) return;
                    double y = position(s).y - pad.getY();
                    // The per-tick limb log is written only when the filter names this test
                    // exactly.
                    if (only.equals(id)) {
                        StringBuilder limbs = new StringBuilder();
                        for (LegRuntime l : core.legs)
                            limbs.append(String.format(Locale.ROOT, " [%s%s g=%s foot=%s]",
                                    l.arm ? "arm" : "leg", l.manualFoot != null ? " byHand" : "",
                                    l.grounded, l.actualFoot == null ? "-" : fmt(l.actualFoot.y - pad.getY())));
                        TorbeVia.LOGGER.info("[limbs] t={} key={} y={} stance={} hErr={}{}", step, key,
                                fmt(y), core.stanceCount, fmt(core.heightError), limbs);
                    }
                    minH[0] = Math.min(minH[0], y);
                    maxH[0] = Math.max(maxH[0], y);
                })
                .thenExecute(() -> {
                    // This runs before any check, so it happens however the test ends.
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: the hull went between {} and {} blocks up, "
                                    + "removed {}", id, fmt(minH[0]), fmt(maxH[0]),
                            sub[0] != null && sub[0].isRemoved());
                    if (sub[0] == null) { h.fail(id + ": no walker (" + result + ")"); return; }
                    // A hull that leaves this height band has flown apart
                    if (sub[0].isRemoved() || !Double.isFinite(maxH[0])
                            || maxH[0] - minH[0] > 12.0 || minH[0] < -2.0)
                        h.fail(id + ": the walker flew apart (hull between " + fmt(minH[0])
                                + " and " + fmt(maxH[0]) + " blocks up)");
                    h.succeed();
                });
    }

    /** A Spiked Foot mount takes hold of a block: held, the walker stays put; let go, it walks away. */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "mountGrab")
    public static void spikedFootOnAMountHoldsOn(GameTestHelper h) {
        final String id = "built_spider/mount_grab";
        final String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !id.contains(only)) { h.succeed(); return; }
        final ServerLevel level = h.getLevel();
        // Each test builds on its own pad slot (110 to 114), so two tests never share a pad.
        final BlockPos pad = flatPad(level, 114);

        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER,
                pad.getY() + 1).getString();
        final Vec3[] at = new Vec3[2];
        final double[] moved = new double[2];
        final boolean[] took = new boolean[1];
        final JetMountBlockEntity[] mount = new JetMountBlockEntity[1];
        final int[] tick = new int[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    SubLevel s = find(h, pad);
                    WalkerCoreBlockEntity core = s == null ? null : core(level, s);
                    if (core == null || core.legs.isEmpty()) return;
                    int t = tick[0]++;
                    // The mount and stone go in on the first tick with a core. That tick returns,
                    // so the grab waits until t == 10.
                    if (t == 0) {
                        BlockPos plot = core.getBlockPos().below().relative(Direction.SOUTH, 7);
                        level.setBlock(plot, ModContent.JET_MOUNT.get().defaultBlockState()
                                .setValue(JetMountBlock.FACING, Direction.SOUTH), 3);
                        if (level.getBlockEntity(plot) instanceof JetMountBlockEntity m) {
                            m.setAttachment(JetMountBlockEntity.Attachment.SPIKE);
                            mount[0] = m;
                            // A stone block just past the spike for it to grab
                            Vec3 claws = s.logicalPose().transformPosition(m.nozzlePlot());
                            Vec3 out = s.logicalPose().transformNormal(m.nozzleAxis());
                            level.setBlock(BlockPos.containing(claws.add(out.scale(0.6))),
                                    Blocks.STONE.defaultBlockState(), 3);
                        }
                        return;
                    }
                    if (mount[0] == null) return;
                    if (t == 10) {
                        took[0] = WalkerGrab.take(level, mount[0]);
                        at[0] = position(s);
                    }
                    // The mount is held from tick 10 to tick 110, which is 100 ticks.
                    if (t == 110) {
                        mount[0].letGo();
                        at[1] = position(s);
                    }
                    startMotor(level, core);
                    // The input is 0x100 alone up to tick 10, then 0x100 | 2.
                    core.receiveInput(t > 10 ? 258 : 256, level.getGameTime());
                    // The held drift counts only from the grab up to the release. The drift after
                    // letting go counts from the release point onward.
                    if (at[0] != null && t <= 110)
                        moved[0] = Math.max(moved[0], position(s).subtract(at[0]).horizontalDistance());
                    if (at[1] != null)
                        moved[1] = Math.max(moved[1], position(s).subtract(at[1]).horizontalDistance());
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: took hold {}, driven back holding it moved {} blocks, "
                            + "let go {} blocks", id, took[0], fmt(moved[0]), fmt(moved[1]));
                    // To pass, the walker must have taken hold, moved at most 1 block while
                    // holding, and moved at least 2 blocks after letting go.
                    if (mount[0] == null)
                        h.fail(id + ": no walker or no mount (" + result + ")");
                    else if (!took[0])
                        h.fail(id + ": the Spiked Foot did not take hold of the block");
                    else if (moved[0] > 1.0)
                        h.fail(id + ": holding on, the walker still went " + fmt(moved[0]) + " blocks");
                    else if (moved[1] < 2.0)
                        h.fail(id + ": let go, the walker went only " + fmt(moved[1]) + " blocks");
                    h.succeed();
                });
    }

    /** A leg's last segment is pinned to the world; the pin must hold and the hull stay within the leg's reach. */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "gripWorld")
    public static void spiderLegHoldsOnToTheWorld(GameTestHelper h) {
        final String id = "built_spider/grip";
        final String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !id.contains(only)) { h.succeed(); return; }
        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, 113);

        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER,
                pad.getY() + 1).getString();
        final Vec3[] held = new Vec3[2];
        final double[] seen = new double[3]; // drift of the held point, hull travel, leg reach
        final int[] tick = new int[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(160, () -> {
                    SubLevel s = find(h, pad);
                    WalkerCoreBlockEntity core = s == null ? null : core(level, s);
                    if (core == null || core.legs.isEmpty()) return;
                    LegRuntime leg = WalkerLimbs.limb(core, 1);
                    ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                    int last = leg.built.segments.size() - 1;
                    SubLevel seg = container.getSubLevel(leg.built.segments.get(last));
                    if (seg == null) return;
                    int t = tick[0]++;
                    // The pinned point is one block above the foot plot, in the segment's own
                    // coordinates.
                    Vector3d plot = new Vector3d(leg.built.footPlot.x, leg.built.footPlot.y + 1.0, leg.built.footPlot.z);
                    if (t == 0) {
                        // A copy is passed so that plot stays the local point.
                        Vector3d world = seg.logicalPose().transformPosition(new Vector3d(plot), new Vector3d());
                        // The local point is pinned at its current world position and the current
                        // orientation, so the pin starts out already met. The second body is null.
                        container.physicsSystem().getPipeline().addConstraint((ServerSubLevel) seg, null,
                                new FixedConstraintConfiguration(plot, world,
                                        new Quaterniond(seg.logicalPose().orientation())));
                        held[0] = new Vec3(world.x, world.y, world.z);
                        held[1] = position(s);
                        return;
                    }
                    if (held[0] == null) return;
                    startMotor(level, core);
                    // The input is 0x100 for the first ten ticks, then 0x200 | 1.
                    core.receiveInput(t >= 10 ? 513 : 256, level.getGameTime());
                    Vector3d now = seg.logicalPose().transformPosition(new Vector3d(plot), new Vector3d());
                    // The first 20 ticks are left out of the drift so the pin can settle.
                    if (t > 20)
                        seen[0] = Math.max(seen[0], new Vec3(now.x, now.y, now.z).distanceTo(held[0]));
                    seen[1] = Math.max(seen[1], position(s).subtract(held[1]).horizontalDistance());
                    // Only the value from the last tick is used.
                    seen[2] = leg.built.chain.reach();
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    SubLevel s = find(h, pad);
                    WalkerCoreBlockEntity core = s == null ? null : core(level, s);
                    if (core == null || held[0] == null) { h.fail(id + ": no walker (" + result + ")"); return; }
                    LegRuntime leg = WalkerLimbs.limb(core, 1);
                    TorbeVia.LOGGER.info("[gametest] {}: holding {}, the held point drifted up to {} blocks, "
                                    + "the hull went {} blocks (the leg reaches {})", id, leg.grip != null,
                            fmt(seen[0]), fmt(seen[1]), fmt(seen[2]));
                    if (leg.grip == null) h.fail(id + ": the leg is not holding on");
                    if (seen[0] > 0.6)
                        h.fail(id + ": the held link was torn " + fmt(seen[0]) + " blocks off the leg");
                    // The hull may travel the leg's reach plus one block.
                    if (seen[1] > seen[2] + 1.0)
                        h.fail(id + ": the walker went " + fmt(seen[1]) + " blocks, further than the held leg reaches");
                    h.succeed();
                });
    }

    /** Extended stickers placed on the hull and a leg must not stop the walker from walking. */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "stickerOnHull")
    public static void spiderTakesAStickerOnItsHull(GameTestHelper h) {
        final String id = "built_spider/sticker";
        final String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !id.contains(only)) { h.succeed(); return; }
        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, 112);

        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER,
                pad.getY() + 1).getString();
        final int[] tick = new int[1];
        final Vec3[] start = new Vec3[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    SubLevel s = find(h, pad);
                    WalkerCoreBlockEntity core = s == null ? null : core(level, s);
                    if (core == null || core.legs.isEmpty()) return;
                    int t = tick[0]++;
                    if (t == 0) {
                        BlockPos c = core.getBlockPos();
                        // Turning SOUTH clockwise gives WEST.
                        Direction right = Direction.SOUTH.getClockWise();
                        BlockState sticker = AllBlocks.STICKER.get().defaultBlockState()
                                .setValue(StickerBlock.EXTENDED, true);
                        // The stickers are placed extended, one on top and three below the core.
                        // Their positions are offsets from the core block.
                        level.setBlock(c.relative(Direction.SOUTH, 5),
                                sticker.setValue(StickerBlock.FACING, Direction.UP), 3);
                        level.setBlock(c.below(2).relative(Direction.SOUTH, 2).relative(right, 1),
                                sticker.setValue(StickerBlock.FACING, right), 3);
                        level.setBlock(c.below(2).relative(Direction.SOUTH, 3),
                                sticker.setValue(StickerBlock.FACING, Direction.DOWN), 3);
                        level.setBlock(c.below(2).relative(Direction.SOUTH, 2).relative(right, 3),
                                sticker.setValue(StickerBlock.FACING, Direction.DOWN), 3);
                        // One more on the first leg, two blocks above its foot
                        LegRuntime leg = core.legs.get(0);
                        // The foot plot is rounded down to a block, and the sticker sits two above
                        // it.
                        BlockPos shin = BlockPos.containing(leg.built.footPlot.x, leg.built.footPlot.y,
                                leg.built.footPlot.z).above(2);
                        level.setBlock(shin.relative(right), sticker.setValue(StickerBlock.FACING, right), Block.UPDATE_ALL);
                        start[0] = position(s);
                    }
                    startMotor(level, core);
                    // The walker is driven with 0x100 | 1 only after tick 20, so the stickers are
                    // in place before it moves.
                    if (t > 20) core.receiveInput(257, level.getGameTime());
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    SubLevel s = find(h, pad);
                    if (s == null || start[0] == null) { h.fail(id + ": no walker (" + result + ")"); return; }
                    double moved = position(s).subtract(start[0]).horizontalDistance();
                    TorbeVia.LOGGER.info("[gametest] {}: walked {} blocks with stickers on", id, fmt(moved));
                    // The walker must cover at least 3 blocks horizontally from where the stickers
                    // went on.
                    if (moved < 3.0) h.fail(id + ": walked only " + fmt(moved) + " blocks with stickers on");
                    h.succeed();
                });
    }

    /**
     * Each cargo test has a batch of its own.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "cargoOnHull")
    public static void spiderCarriesALoadOnItsSide(GameTestHelper h) {
        carries(h, 110, false);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "cargoOnLeg")
    public static void spiderCarriesALoadOnALeg(GameTestHelper h) {
        carries(h, 111, true);
    }

    /**
     * Builds a spider, welds an iron load onto a leg or onto the hull, walks it and checks that the load
     * stays carried and in place, the hull stays level and the leg segments keep up with their joints.
     *
     * @param slot the pad slot
     * @param onLeg the load rides the first segment of a leg rather than the hull
     */
    private static void carries(final GameTestHelper h, final int slot, final boolean onLeg) {
        // With no filter every test runs. With a filter, a test whose name lacks it passes at once
        // without building anything.
        final String name = "built_spider/cargo_" + (onLeg ? "leg" : "hull");
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, slot);
        final String result = DemoWalkers.build(
            level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        // One-element arrays hold state across ticks, because the lambdas may only capture
        // effectively final locals.
        final SubLevel[] load = new SubLevel[1];
        final Vec3[] start = new Vec3[1];
        // The slots are: max hull tilt in degrees, max load drift, step count at the weld, worst
        // segment lag.
        final double[] seen = new double[4];
        final Vector3d[] spot = new Vector3d[1];
        final int[] tick = new int[1];

        h.startSequence()
            .thenIdle(80)
            // Weld the load on, then walk while measuring.
            .thenExecuteFor(200, () -> {
                final SubLevel sub = find(h, pad);
                final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                final LegRuntime leg = WalkerLimbs.limb(core, 1);
                final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                // The load rides the leg's first segment, or the hull.
                final SubLevel holder = onLeg && leg != null
                    ? container.getSubLevel(leg.built.segments.get(0)) : sub;
                if (holder == null) return;
                // The counter only advances once a holder exists, so t == 0 is the first tick with
                // a walker, not the first tick of the step.
                final int t = tick[0]++;
                if (t == 0) {
                    // An iron box beside the holder, assembled into its own sub-level and fixed to the holder.
                    final Vector3d hp = holder.logicalPose().position();
                    final BlockPos base = onLeg
                        ? BlockPos.containing(hp.x(), hp.y() + 2, hp.z())
                        : BlockPos.containing(hp.x() + 5, hp.y() - 1, hp.z() - 1);
                    final List<BlockPos> blocks = new ArrayList<>();
                    // The leg load is 3 x 2 x 3 = 18 blocks. The hull load is 3 x 3 x 4 = 36.
                    final int sx = 3, sy = onLeg ? 2 : 3, sz = onLeg ? 3 : 4;
                    for (int x = 0; x < sx; x++) {
                        for (int y = 0; y < sy; y++) {
                            for (int z = 0; z < sz; z++) {
                                level.setBlock(base.offset(x, y, z), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                                blocks.add(base.offset(x, y, z));
                            }
                        }
                    }
                    // Bounding box corners are inclusive, hence size - 1. With sx = 3, x runs from
                    // base to base + 2.
                    final ServerSubLevel cargo = SubLevelAssemblyHelper.assembleBlocks(
                        level, base, blocks, new BoundingBox3i(
                            base.getX(), base.getY(), base.getZ(),
                            base.getX() + sx - 1, base.getY() + sy - 1, base.getZ() + sz - 1));
                    // The anchor is a world point, turned into each body's local frame below. On a
                    // leg it is the middle of the box's bottom face. On the hull it is the middle
                    // of the face nearest the hull: z at sz / 2 = 2.0, y at sy / 2 = 1.5.
                    final Vector3d anchor = new Vector3d(base.getX() + (onLeg ? 1.5 : 0), base.getY() + (onLeg ? 0 : sy / 2.0), base.getZ() + sz / 2.0);
                    // The weld keeps the orientation the two bodies have now: conjugate(holder)
                    // times cargo is the cargo's rotation in the holder's frame, so nothing snaps
                    // round when the constraint starts.
                    container.physicsSystem().getPipeline().addConstraint((ServerSubLevel) holder, cargo,
                        new FixedConstraintConfiguration(
                        holder.logicalPose().transformPositionInverse(new Vector3d(anchor), new Vector3d()),
                        cargo.logicalPose().transformPositionInverse(new Vector3d(anchor), new Vector3d()),
                        new Quaterniond(holder.logicalPose().orientation()).conjugate()
                            .mul(cargo.logicalPose().orientation())));
                    load[0] = cargo;
                    start[0] = position(sub);
                    // Steps are counted from here.
                    seen[2] = core.stepCount;
                    // The weld tick does nothing else, so walking input starts from t == 1.
                    return;
                }
                if (load[0] == null) return;
                startMotor(level, core);
                // 256 is sent for ticks 1 to 19 and 257 from tick 20, so the spot taken at tick 5
                // falls under the first.
                core.receiveInput(t >= 20 ? 257 : 256, level.getGameTime());
                // The hull's tilt, and the load's drift measured in its holder's frame.
                final Vector3d up = sub.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
                // The clamp keeps rounding past 1 from turning acos into NaN. An up.y of 0.99
                // gives about 8.1 degrees, just over the 8 degree limit.
                seen[0] = Math.max(seen[0], Math.toDegrees(Math.acos(Math.min(1, up.y))));
                // Drift is measured in the holder's frame, so the walk itself cancels out and only
                // movement against the holder counts.
                final Vector3d on = holder.logicalPose().transformPositionInverse(
                    new Vector3d(load[0].logicalPose().position()), new Vector3d());
                // The load's spot is taken a few ticks in.
                if (t == 5) spot[0] = on;
                if (spot[0] != null) {
                    seen[1] = Math.max(seen[1], on.distance(spot[0]));
                }
                // The worst distance of any leg segment from where it was wanted.
                for (final LegRuntime l : core.legs) {
                    if (l.built.prevDesired == null) continue;
                    // prevDesired and segments may differ in length; only indices present in both
                    // are paired, and null entries are skipped.
                    for (int k = 0; k < l.built.prevDesired.length && k < l.built.segments.size(); k++) {
                        final SubLevel seg = container.getSubLevel(l.built.segments.get(k));
                        if (seg == null || l.built.prevDesired[k] == null) continue;
                        final double lag = position(seg).distanceTo(l.built.prevDesired[k]);
                        seen[3] = Math.max(seen[3], lag);
                    }
                }
            })
            .thenExecute(() -> {
                // This runs before any check, so it happens on every outcome.
                forceChunks(level, pad, false);
                final SubLevel sub = find(h, pad);
                final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || load[0] == null) {
                    h.fail(name + ": no walker or no load (" + result + "; walker " + (sub != null)
                        + ", core " + (core != null) + ", load " + (load[0] != null) + ", ticks " + tick[0] + ")");
                    return;
                }
                // Only horizontal distance counts, so the hull settling does not pass as walking.
                final double moved = position(sub).subtract(start[0]).horizontalDistance();
                final boolean carried = core.carried.containsKey(load[0].getUniqueId());
                TorbeVia.LOGGER.info(
                    "[gametest] {}: carried {}, walked {} blocks in {} steps, the hull tipped up to {} deg,"
                        + " the load drifted {} blocks on its holder, leg segments lagged up to {} blocks",
                    name, carried, fmt(moved), core.stepCount - (int) seen[2],
                    fmt(seen[0]), fmt(seen[1]), fmt(seen[3]));
                // GameTestHelper.fail throws, so the first failing check ends the step and succeed
                // is reached only when every check passes.
                if (!carried) h.fail(name + ": the load is not carried");
                if (moved < 3) h.fail(name + ": walked only " + fmt(moved) + " blocks with the load");
                if (seen[0] > 8) h.fail(name + ": the load tipped the hull " + fmt(seen[0]) + " degrees");
                if (seen[1] > 0.3) h.fail(name + ": the load drifted " + fmt(seen[1]) + " blocks off its spot");
                if (seen[3] > 0.5) h.fail(name + ": a leg segment lagged " + fmt(seen[3]) + " blocks behind its joints");
                h.succeed();
            });
    }

    /**
     * The spider is lifted off the ground and let fall: its feet must let go, its legs must not stretch
     * past their comfortable reach while lifted or on landing, and a falling foot must not reach far below
     * where it hangs.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "liftedLegs")
    public static void spiderLiftedLegsHang(final GameTestHelper h) {
        final String name = "built_spider/lifted";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/lifted".contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, 131);
        final String result = DemoWalkers.build(
            level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        final SubLevel[] walker = new SubLevel[1];
        // [most stretched while lifted, stretch on landing, comfortable reach, feet planted at the end of the lift, ticks to land, furthest past the hang point]
        final double[] seen = new double[6];
        final boolean[] landed = new boolean[1];
        final int[] tick = new int[1];

        h.startSequence()
            .thenIdle(80)
            // Lift the hull from tick 10 to 50, then let it fall.
            .thenExecuteFor(160, () -> {
                // Once found, the walker is kept rather than searched for every tick.
                final SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                final int t = tick[0]++;
                startMotor(level, core);
                core.receiveInput(256, level.getGameTime());

                final RigidBodyHandle handle = RigidBodyHandle.of((ServerSubLevel) sub);
                if (t >= 10 && t < 50 && handle != null) {
                    final Vector3d v = handle.getLinearVelocity(new Vector3d());
                    // Adding (-v.x, 3 - v.y, -v.z) replaces the hull's velocity with exactly (0,
                    // 3, 0) each tick, so horizontal drift is cancelled and the climb rate stays
                    // fixed for the 40 lifted ticks, 10 to 49. Angular velocity gets a zero
                    // change.
                    handle.addLinearAndAngularVelocity(new Vector3d(-v.x, 3 - v.y, -v.z), new Vector3d());
                }

                double most = 0, comfort = 0;
                int grounded = 0;
                for (final LegRuntime leg : core.walking()) {
                    if (leg.actualFoot == null) continue;
                    // Stretch is the hip-to-foot distance over the leg's reach.
                    final Vec3 hip = sub.logicalPose().transformPosition(leg.hipLocal(core.getBlockPos()));
                    // Stretch is a fraction of reach: a foot 3 blocks from the hip with a reach of
                    // 4 gives 0.75.
                    most = Math.max(most, hip.distanceTo(leg.actualFoot) / leg.built.chain.reach());
                    comfort = Math.max(comfort, leg.comfortReach(core.getBlockPos()) / leg.built.chain.reach());
                    if (leg.grounded) grounded++;

                    // While falling, how far a foot reaches beyond where it hangs.
                    if (t >= 50 && t < 110) {
                        final double hang = hip.distanceTo(sub.logicalPose()
                            .transformPosition(leg.hangFootLocal(core.getBlockPos())));
                        seen[5] = Math.max(seen[5], hip.distanceTo(leg.actualFoot) - hang);
                    }
                }
                // This holds the comfort ratio from the latest tick, not the largest over the run.
                seen[2] = comfort;

                // Stretch is only sampled from tick 25, leaving 15 ticks of lift first. Feet still
                // grounded are counted on tick 49, the last lifted tick.
                if (t >= 25 && t < 50) {
                    seen[0] = Math.max(seen[0], most);
                    if (t == 49) seen[3] = grounded;
                }
                // Landing is the first tick after the lift with a foot on the ground.
                if (t >= 50 && !landed[0] && grounded > 0) {
                    landed[0] = true;
                    seen[1] = most;
                    seen[4] = t - 50;
                }
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                TorbeVia.LOGGER.info("[gametest] {}: lifted, feet up to {} of their reach off the hip"
                        + " ({} planted); landed after {} ticks at {} (comfortable: {}); falling,"
                        + " a foot reached down {} blocks past where it hangs",
                    "built_spider/lifted", fmt(seen[0]), (int) seen[3],
                    (int) seen[4], fmt(seen[1]), fmt(seen[2]), fmt(seen[5]));
                if (walker[0] == null) {
                    h.fail(name + ": no walker (" + result + ")");
                    return;
                }
                if (seen[3] > 0) {
                    h.fail(name + ": " + (int) seen[3] + " feet still held the ground two seconds into the lift");
                }
                // Lifted legs may exceed comfort by 0.08 of their reach. Landing allows 0.12.
                if (seen[0] > seen[2] + 0.08) {
                    h.fail(name + ": lifted, its legs stretched to " + fmt(seen[0]) + " of their reach");
                }
                if (!landed[0]) {
                    h.fail(name + ": did not land");
                } else if (seen[1] > seen[2] + 0.12) {
                    h.fail(name + ": landed on legs stretched to " + fmt(seen[1]) + " of their reach");
                }
                if (seen[5] > 0.35) {
                    h.fail(name + ": falling, a foot reached " + fmt(seen[5]) + " blocks down for the ground");
                }
                h.succeed();
            });
    }

    /**
     * The spider walks on after the blocks of one thigh, hinged to its shin, are cleared.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "blownLeg")
    public static void spiderSurvivesALegBlownEmpty(final GameTestHelper h) {
        final String name = "built_spider/blown_leg";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/blown_leg".contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, 133);
        final String result = DemoWalkers.build(
            level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        final SubLevel[] walker = new SubLevel[1];
        final int[] tick = new int[1];
        final int[] cleared = new int[1];
        h.startSequence()
            .thenIdle(80)
            // Walk, hinge the shin to the thigh, then clear the thigh's blocks.
            .thenExecuteFor(100, () -> {
                final SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                final int t = tick[0]++;
                startMotor(level, core);
                core.receiveInput(t >= 30 ? 257 : 256, level.getGameTime());

                final LegRuntime leg = core.walking().get(0);
                // The thigh is segment 1 and the shin segment 2, so at least three segments are
                // needed.
                if (leg.built.segments.size() < 3) return;
                final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                final SubLevel thigh = container.getSubLevel(leg.built.segments.get(1));
                final SubLevel shin = container.getSubLevel(leg.built.segments.get(2));
                if (thigh == null || shin == null) return;

                // The hinge sits at the thigh's origin with its axis along local x in both bodies.
                // It is added on tick 5, and the blocks are cleared on tick 10 in a separate pass.
                if (t == 5) {
                    final Vector3d at = new Vector3d(thigh.logicalPose().position());
                    container.physicsSystem().getPipeline().addConstraint((ServerSubLevel) thigh, (ServerSubLevel) shin,
                        new RotaryConstraintConfiguration(
                            thigh.logicalPose().transformPositionInverse(new Vector3d(at), new Vector3d()),
                            shin.logicalPose().transformPositionInverse(new Vector3d(at), new Vector3d()),
                            new Vector3d(1, 0, 0), new Vector3d(1, 0, 0)));
                    return;
                }
                if (t != 10) return;

                final BoundingBox3ic box = thigh.getPlot().getBoundingBox();
                for (int x = box.minX(); x <= box.maxX(); x++) {
                    for (int y = box.minY(); y <= box.maxY(); y++) {
                        for (int z = box.minZ(); z <= box.maxZ(); z++) {
                            final BlockPos p = new BlockPos(x, y, z);
                            // Only blocks that were not air are counted, so zero means the thigh
                            // had no blocks or tick 10 was never reached.
                            if (level.getBlockState(p).isAir()) continue;
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                            cleared[0]++;
                        }
                    }
                }
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                TorbeVia.LOGGER.info("[gametest] {}: blew {} blocks out of a thigh; the game went on",
                    "built_spider/blown_leg", cleared[0]);
                if (walker[0] == null) {
                    h.fail(name + ": no walker (" + result + ")");
                } else if (cleared[0] == 0) {
                    h.fail(name + ": no thigh to blow out");
                } else {
                    // Reaching the end without a crash is the test.
                    h.succeed();
                }
            });
    }

    /**
     * The hull's blocks are moved into the world; the leg bodies must not fall.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "hullToWorld")
    public static void spiderLegsStayWithAHullMadeBlocks(final GameTestHelper h) {
        final String name = "built_spider/hull_to_world";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/hull_to_world".contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, 134);
        final String result = DemoWalkers.build(
            level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        final Map<UUID, Vec3> before = new HashMap<>();
        final double[] drop = new double[1];
        final int[] tick = new int[1];
        final int[] moved = new int[1];
        h.startSequence()
            .thenIdle(80)
            // Note where the leg segments are, move the hull's blocks into the world, then track how far the segments drop.
            .thenExecuteFor(120, () -> {
                final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                final int t = tick[0]++;
                // Only the first tick tries to find the walker. The tick counter moves on
                // regardless, so if no walker is found here, nothing is moved and the test fails
                // as having no walker.
                if (t == 0) {
                    final SubLevel sub = find(h, pad);
                    final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) return;
                    for (final LegRuntime leg : core.legs) {
                        for (final UUID id : leg.built.segments) {
                            final SubLevel s = container.getSubLevel(id);
                            if (s != null) before.put(id, position(s));
                        }
                    }
                    final BoundingBox3ic box = sub.getPlot().getBoundingBox();
                    final List<BlockPos> blocks = new ArrayList<>();
                    for (int x = box.minX(); x <= box.maxX(); x++) {
                        for (int y = box.minY(); y <= box.maxY(); y++) {
                            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                                final BlockPos p = new BlockPos(x, y, z);
                                if (!level.getBlockState(p).isAir()) blocks.add(p);
                            }
                        }
                    }
                    final BlockPos anchor = core.getBlockPos();
                    final Vector3d at = sub.logicalPose().transformPosition(
                        new Vector3d(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5), new Vector3d());
                    // The blocks are placed at the block holding the core's world position, with
                    // no rotation, so the hull lands in the world where it stood.
                    SubLevelAssemblyHelper.moveBlocks(level, new SubLevelAssemblyHelper.AssemblyTransform(
                        anchor, BlockPos.containing(at.x, at.y, at.z), 0,
                        Rotation.NONE, level), blocks);
                    moved[0] = blocks.size();
                    return;
                }

                for (final Map.Entry<UUID, Vec3> e : before.entrySet()) {
                    final SubLevel s = container.getSubLevel(e.getKey());
                    if (s == null || s.isRemoved()) continue;
                    // A positive value is a fall. Segments that rise give negatives, which the max
                    // from zero ignores. Removed segments are skipped.
                    drop[0] = Math.max(drop[0], e.getValue().y - position(s).y);
                }
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                TorbeVia.LOGGER.info(
                    "[gametest] {}: moved {} hull blocks into the world; its {} leg bodies went down"
                        + " at most {} blocks",
                    "built_spider/hull_to_world", moved[0], before.size(), fmt(drop[0]));
                // Zero moved blocks covers both a missing walker and an empty hull.
                if (moved[0] == 0) {
                    h.fail(name + ": no walker (" + result + ")");
                } else if (drop[0] > 0.3) {
                    h.fail(name + ": the legs fell off the hull made blocks (down " + fmt(drop[0])
                        + " blocks)");
                } else {
                    h.succeed();
                }
            });
    }

    // ------------------------------------------------------------- terrain blocks

    /**
     * Dirt set on a spider's hull and stone set on one of its shins must still be there a while
     * later, and every leg must keep the bodies it had.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "terrainOnWalker")
    public static void spiderKeepsTerrainBlocksPutOnIt(GameTestHelper h) {
        String case_ = "built_spider/terrain_blocks";
        // When the let_it_walk.testFilter property is empty, every case runs. A case whose name
        // lacks the filter text passes at once, so filtered runs never fail on the skipped cases.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !case_.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 135);
        String built = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        // Single-slot arrays let the sequence lambdas write results that later steps read.
        // Captured locals must be effectively final.
        final BlockPos[] dirtAt = new BlockPos[2]; // [0] dirt on the hull, [1] stone on a shin
        final List<List<UUID>> legsBefore = new ArrayList<>();
        final SubLevel[] spider = new SubLevel[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecute(() -> {
                    SubLevel sub = find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    // Returning here leaves spider[0] and dirtAt null. The last step then reports
                    // "no walker" instead of throwing.
                    if (core == null || core.legs.isEmpty()) return;
                    spider[0] = sub;
                    for (LegRuntime leg : core.legs) legsBefore.add(new ArrayList<>(leg.built.segments));

                    dirtAt[0] = core.getBlockPos().above();
                    // Flag 3 both notifies neighbours and sends the change to clients.
                    level.setBlock(dirtAt[0], Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
                    // The last segment of the first leg is used as its shin.
                    SubLevel shin = SubLevelContainer.getContainer(level).getSubLevel(
                            core.legs.get(0).built.segments.get(core.legs.get(0).built.segments.size() - 1));
                    if (shin == null) return;
                    // the first free side of a shin block that isn't the foot
                    BoundingBox3ic box = shin.getPlot().getBoundingBox();
                    // The labelled break leaves all three loops after the first placement, so
                    // exactly one stone goes on the shin. If no spot is found, dirtAt[1] stays
                    // null and the final step fails.
                    outer:
                    for (int x = box.minX(); x <= box.maxX(); x++)
                        for (int y = box.minY(); y <= box.maxY(); y++)
                            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                                BlockPos p = new BlockPos(x, y, z);
                                // Air and the foot are skipped. Only the four horizontal sides are
                                // tried, so the stone never lands above or below the shin block.
                                if (level.getBlockState(p).isAir() || level.getBlockState(p).getBlock() instanceof LegFootBlock) continue;
                                for (Direction d : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                                    if (level.getBlockState(p.relative(d)).isAir()) {
                                        dirtAt[1] = p.relative(d);
                                        level.setBlock(dirtAt[1], Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                                        break outer;
                                    }
                                }
                            }
                })
                .thenIdle(60)
                .thenExecute(() -> {
                    // This runs before any verdict, so it happens whether the test passes or
                    // fails.
                    forceChunks(level, pad, false);
                    WalkerCoreBlockEntity core = spider[0] == null ? null : core(level, spider[0]);
                    if (core == null || dirtAt[0] == null || dirtAt[1] == null) {
                        h.fail(case_ + ": no walker or nowhere to put the blocks (" + built + ")");
                        return;
                    }
                    boolean dirt = level.getBlockState(dirtAt[0]).is(Blocks.DIRT);
                    boolean stone = level.getBlockState(dirtAt[1]).is(Blocks.STONE);
                    int kept = 0;
                    for (LegRuntime leg : core.legs)
                        if (legsBefore.contains(leg.built.segments)) kept++;
                    TorbeVia.LOGGER.info("[gametest] {}: dirt on the hull stayed {}, stone on a shin stayed {}; {} of {} legs kept their bodies ({} legs now)",
                            case_, dirt, stone, kept, legsBefore.size(), core.legs.size());
                    if (!dirt) h.fail(case_ + ": the dirt fell off the hull");
                    else if (!stone) h.fail(case_ + ": the stone fell off the leg");
                    else if (core.legs.size() != legsBefore.size() || kept != legsBefore.size())
                        h.fail(case_ + ": legs came off or were rebuilt (" + kept + " of " + legsBefore.size() + " kept)");
                    else h.succeed();
                });
    }

    // ------------------------------------------------------ fold, assemble, walk

    /**
     * A spider is folded, its blocks are moved out into the world and assembled again, either from
     * its core or as one body of all its blocks. It must come back with six legs and walk.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "foldBackByCore")
    public static void spiderFoldsAndIsAssembledByItsCore(GameTestHelper h) {
        // Each case gets a different pad slot, so the two fold tests never share ground.
        foldAndBack(h, 136, false);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "foldBackWhole")
    public static void spiderFoldsAndSplitsItselfWhenAssembledWhole(GameTestHelper h) {
        foldAndBack(h, 137, true);
    }

    private static void foldAndBack(GameTestHelper h, int slot, boolean whole) {
        String case_ = "built_spider/fold_" + (whole ? "whole" : "core");
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !case_.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String built = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        // The array holds the folded block count, the unpacked count, the legs after reassembly,
        // and a tick counter for the walk stage.
        final int[] folded = new int[4]; // [0] right after the fold, [1] after the unpack, [2] legs back, [3] ticks
        final BlockPos[] coreAt = new BlockPos[1];
        final Set<BlockPos> bodyPlots = new HashSet<>();
        final String[] second = new String[1];
        final SubLevel[] spider = new SubLevel[1];
        final Vec3[] walkingStart = new Vec3[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecute(() -> {
                    SubLevel piece = find(h, pad);
                    WalkerCoreBlockEntity core = piece == null ? null : core(level, piece);
                    if (core == null || core.legs.isEmpty()) return;
                    WalkerFold.fold(core, level, (ServerSubLevel) piece);
                    BoundingBox3ic box = piece.getPlot().getBoundingBox();
                    List<BlockPos> children = new ArrayList<>();
                    for (int x = box.minX(); x <= box.maxX(); x++)
                        for (int y = box.minY(); y <= box.maxY(); y++)
                            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                                BlockPos p = new BlockPos(x, y, z);
                                if (!level.getBlockState(p).isAir()) children.add(p);
                            }
                    folded[0] = children.size();
                    BlockPos plot = core.getBlockPos();
                    // The core's block centre (+0.5 on each axis) is mapped from plot space to
                    // world space through the hull's pose. BlockPos.containing then floors it to
                    // the block the core is moved into.
                    Vector3d w = piece.logicalPose().transformPosition(
                            new Vector3d(plot.getX() + 0.5, plot.getY() + 0.5, plot.getZ() + 0.5), new Vector3d());
                    BlockPos far = BlockPos.containing(w.x, w.y, w.z);
                    SubLevelAssemblyHelper.moveBlocks(level, new SubLevelAssemblyHelper.AssemblyTransform(plot, far, 0,
                            Rotation.NONE, level), children);
                    coreAt[0] = far;
                    Set<BlockPos> same = new HashSet<>();
                    // The same translation moveBlocks applies is used to find where each block
                    // ended up. For example, with plot (1000,64,1000), far (10,70,5) and a child
                    // at (1001,65,1000), the block lands at (11,71,5).
                    for (BlockPos p : children) same.add(p.subtract(plot).offset(far));
                    bodyPlots.addAll(same);
                    // The translation is one-to-one, so this equals folded[0] unless two children
                    // collide.
                    folded[1] = same.size();
                })
                .thenIdle(20)
                .thenExecute(() -> {
                    // If the fold step found no walker, nothing was moved. The walk finds no legs
                    // and the last step fails on 0 folded blocks.
                    if (coreAt[0] == null) return;
                    if (!whole) {
                        second[0] = BuiltLegAssembler.assemble(level, coreAt[0]).getString();
                    } else {
                        // assemble all the moved blocks as one body, bounded by their box
                        int x0 = Integer.MAX_VALUE, y0 = x0, z0 = x0, x1 = Integer.MIN_VALUE, y1 = x1, z1 = x1;
                        for (BlockPos p : bodyPlots) {
                            x0 = Math.min(x0, p.getX()); y0 = Math.min(y0, p.getY()); z0 = Math.min(z0, p.getZ());
                            x1 = Math.max(x1, p.getX()); y1 = Math.max(y1, p.getY()); z1 = Math.max(z1, p.getZ());
                        }
                        SubLevelAssemblyHelper.assembleBlocks(level, coreAt[0], bodyPlots,
                                new BoundingBox3i(x0, y0, z0, x1, y1, z1));
                        second[0] = "one body of " + bodyPlots.size();
                    }
                })
                .thenExecuteFor(200, () -> {
                    int t = folded[3]++;
                    // The first piece found with legs is kept for the rest of the run. folded[2]
                    // records its leg count at that moment only.
                    SubLevel piece = spider[0] != null ? spider[0] : find(h, pad);
                    WalkerCoreBlockEntity core = piece == null ? null : core(level, piece);
                    if (core == null || core.legs.isEmpty()) return;
                    if (spider[0] == null) {
                        spider[0] = piece;
                        folded[2] = core.legs.size();
                    }
                    startMotor(level, core);
                    // The input switches after tick 60, and the start position is sampled at tick
                    // 60. The distance therefore counts only from the switch onwards.
                    core.receiveInput(t > 60 ? 257 : 256, level.getGameTime());
                    if (t == 60) walkingStart[0] = position(piece);
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    // Without a found walker or a sampled start, the distance is 0. Horizontal
                    // distance ignores any rise or fall.
                    double moved = spider[0] == null || walkingStart[0] == null ? 0 : position(spider[0]).subtract(walkingStart[0]).horizontalDistance();
                    TorbeVia.LOGGER.info("[gametest] {}: folded {} blocks into the hull, {} into the world; assembled again ({}): {} legs, walked {} blocks",
                            case_, folded[0], folded[1], second[0], folded[2], fmt(moved));
                    // A pass needs at least 100 folded blocks, exactly 6 legs and 3 blocks walked,
                    // checked in that order.
                    if (folded[0] < 100) h.fail(case_ + ": only " + folded[0] + " blocks in the folded hull (" + built + ")");
                    else if (folded[2] != 6) h.fail(case_ + ": " + folded[2] + " legs after assembling again (" + second[0] + ")");
                    else if (moved < 3) h.fail(case_ + ": walked only " + fmt(moved) + " blocks after assembling again");
                    else h.succeed();
                });
    }

    // ----------------------------------------------------------------- schematics

    /**
     * A spider saved to a schematic: the file must hold exactly one core, and every leg body that
     * core names must be one of the schematic's bodies. The core's data prepared for placing must
     * carry all its legs and no lava.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "schematicSave")
    public static void spiderSavedToASchematicNamesItsLegs(GameTestHelper h) {
        String case_ = "built_spider/schematic";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !case_.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 138);
        String built = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        h.runAfterDelay(80, () -> {
            forceChunks(level, pad, false);
            try {
                // A fresh temp directory keeps runs from reading each other's files.
                Path dir = Files.createTempDirectory("let_it_walk_schematic");
                SchematicExport.SchematicExportResult saved = SchematicExport.saveSchematic(
                        dir, "walker", true, level, pad.offset(-12, 1, -12), pad.offset(12, 16, 12));
                if (saved == null) {
                    h.fail(case_ + ": the schematic was not saved (" + built + ")");
                    return;
                }
                CompoundTag file = NbtIo.readCompressed(saved.file(), NbtAccounter.unlimitedHeap());
                Set<UUID> savedBodies = new HashSet<>();
                // 10 is the NBT type id for compound tags. Entries of any other type are not
                // returned.
                for (Tag t : file.getList("sub_levels", 10)) {
                    CompoundTag c = (CompoundTag) t;
                    if (c.hasUUID("uuid")) savedBodies.add(c.getUUID("uuid"));
                }
                // what the core names, and which cores there are
                List<UUID> named = new ArrayList<>();
                int[] cores = new int[1];
                walk(file, tag -> {
                    // A tag counts as a core's data only when it has both "legs" and "lava".
                    if (!tag.contains("legs") || !tag.contains("lava")) return;
                    cores[0]++;
                    for (Tag l : tag.getList("legs", 10))
                        for (Tag s : ((CompoundTag) l).getCompound("built").getList("segments", 10))
                            named.add(((CompoundTag) s).getUUID("id"));
                });
                // Duplicate UUIDs are counted each time, to match named.size().
                long matched = named.stream().filter(savedBodies::contains).count();

                SubLevel piece = find(h, pad);
                WalkerCoreBlockEntity core = piece == null ? null : core(level, piece);
                CompoundTag placed = core == null ? null : BlockHelper.prepareBlockEntityData(level, core.getBlockState(), core);
                // -1 marks "no core". A missing core fails the leg-count check below before placed
                // is read.
                int placedLegs = placed == null ? -1 : placed.getList("legs", 10).size();
                TorbeVia.LOGGER.info("[gametest] {}: the schematic holds {} bodies and {} core(s); the core names {} leg bodies, {} of them the schematic's; placing carries {} legs (lava {})",
                        case_, savedBodies.size(), cores[0], named.size(), matched, placedLegs, placed != null && placed.contains("lava"));
                if (cores[0] != 1) h.fail(case_ + ": " + cores[0] + " cores in the schematic");
                else if (named.isEmpty() || matched != named.size()) h.fail(case_ + ": the core names " + (named.size() - matched) + " leg bodies the schematic does not hold");
                else if (core == null || placedLegs != core.legs.size()) h.fail(case_ + ": placing carries " + placedLegs + " legs of the core's " + (core == null ? "?" : core.legs.size()));
                else if (placed.contains("lava")) h.fail(case_ + ": placing copies the core's lava");
                else h.succeed();
            } catch (Exception e) {
                h.fail(case_ + ": " + e);
            }
        });
    }

    /**
     * A connector spider saved to a schematic and pasted on another pad: the copy must have as
     * many legs as the original, none of its leg bodies may be the original's, and all of them
     * must be there and close to the copy's hull.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "schematicPaste")
    public static void connectorWalkerPastedFromASchematicKeepsItsLegs(GameTestHelper h) {
        String case_ = "connector_spider/schematic_paste";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !case_.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 205);
        BlockPos pad2 = flatPad(level, 206);
        BlockPos core = StandaloneWalkers.placeSpider(level, pad.above(), Direction.SOUTH, false, false, StandaloneWalkers.Core.CONNECTOR);
        String built = BuiltLegAssembler.assemble(level, core).getString();

        // save the walker and place the schematic on the second pad as a creative fake player
        final String[] fail = new String[1];
        h.runAfterDelay(100, () -> {
            try {
                // The folder's last name, "lw_test", is passed again to SchematicItem.create
                // together with the file name.
                Path dir = Paths.get("schematics", "uploaded", "lw_test");
                Files.createDirectories(dir);
                SchematicExport.SchematicExportResult saved = SchematicExport.saveSchematic(
                        dir, "walker_copy", true, level, pad.offset(-16, 1, -16), pad.offset(16, 20, 16));
                if (saved == null) { fail[0] = "the schematic was not saved"; return; }
                ItemStack item = SchematicItem.create(level, saved.file().getFileName().toString(), "lw_test");
                item.set(AllDataComponents.SCHEMATIC_DEPLOYED, true);
                // The anchor uses the same offset as the saved box's low corner, so the copy sits
                // on pad2 just as the original sits on its pad.
                item.set(AllDataComponents.SCHEMATIC_ANCHOR, pad2.offset(-16, 1, -16));
                item.set(AllDataComponents.SCHEMATIC_ROTATION, Rotation.NONE);
                item.set(AllDataComponents.SCHEMATIC_MIRROR, Mirror.NONE);
                ServerPlayer player = FakePlayerFactory.get(
                        level, new GameProfile(UUID.nameUUIDFromBytes("lw_test".getBytes()), "lw_test"));
                player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
                new SchematicPlacePacket(item).handle(player);
            } catch (Exception e) { fail[0] = String.valueOf(e); }
        });
        // The check comes 160 ticks after the paste, giving the copy time to build and settle.
        h.runAfterDelay(260, () -> {
            SubLevel firstPiece = find(h, pad);
            SubLevel pastedPiece = find(h, pad2);
            WalkerCoreBlockEntity original = firstPiece == null ? null : core(level, firstPiece);
            WalkerCoreBlockEntity copied = pastedPiece == null ? null : core(level, pastedPiece);
            // of a core and its hub, take the one with more legs
            if (original != null && original.legs.size() < hubOf(original).legs.size()) original = hubOf(original);
            if (copied != null && copied.legs.size() < hubOf(copied).legs.size()) copied = hubOf(copied);
            forceChunks(level, pad, false);
            forceChunks(level, pad2, false);
            if (fail[0] != null) { h.fail(case_ + ": " + fail[0] + " (" + built + ")"); return; }
            // pastedPiece is non-null past this point, because copied comes from it.
            if (original == null || copied == null) {
                h.fail(case_ + ": original " + (original != null) + ", copy " + (copied != null) + " (" + built + ")");
                return;
            }
            // which of the copy's leg bodies are the original's, missing, or far from the copy's hull
            Set<UUID> originals = new HashSet<>();
            for (LegRuntime leg : original.legs) originals.addAll(leg.built.segments);
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            org.joml.Vector3dc hullPose = pastedPiece.logicalPose().position();
            Vec3 hull = hullPose == null ? null : new Vec3(hullPose.x(), hullPose.y(), hullPose.z());
            int shared = 0, stranded = 0, farOff = 0, segments = 0;
            double reach = 0, lowest = Double.MAX_VALUE;
            for (LegRuntime leg : copied.legs)
                for (UUID id : leg.built.segments) {
                    segments++;
                    // A segment can count both as the original's and as missing. The two counters
                    // are not exclusive.
                    if (originals.contains(id)) shared++;
                    SubLevel sub = container == null ? null : container.getSubLevel(id);
                    if (sub == null) { stranded++; continue; }
                    Vec3 pos = new Vec3(sub.logicalPose().position().x(), sub.logicalPose().position().y(), sub.logicalPose().position().z());
                    reach = Math.max(reach, pos.distanceTo(hull));
                    lowest = Math.min(lowest, pos.y);
                    // A leg body counts as fallen off when it is more than 12 blocks from the hull
                    // or more than 2 below pad2. For example, with pad2 at y 64, anything below y
                    // 62 counts.
                    if (pos.distanceTo(hull) > 12 || pos.y < pad2.getY() - 2) farOff++;
                }
            TorbeVia.LOGGER.info("[gametest] {}: original {} legs, copy {} legs; copy segments {}: {} the original's, {} missing, {} fallen off (farthest {} from its hull, lowest y {}, floor {}); hull y {} ({})",
                    case_, original.legs.size(), copied.legs.size(), segments, shared, stranded, farOff, fmt(reach), fmt(lowest), pad2.getY(), fmt(hull.y), built);
            // The isEmpty check fails the case even when both walkers have zero legs.
            if (copied.legs.size() != original.legs.size() || copied.legs.isEmpty()) h.fail(case_ + ": the copy has " + copied.legs.size() + " legs of the original's " + original.legs.size());
            else if (shared > 0) h.fail(case_ + ": " + shared + " of the copy's leg bodies are the original's");
            else if (stranded > 0) h.fail(case_ + ": " + stranded + " of the copy's leg bodies are not there");
            else if (farOff > 0) h.fail(case_ + ": " + farOff + " of the copy's leg bodies fell off it");
            else h.succeed();
        });
    }

    /**
     * A walker is saved to a schematic and the copy is placed through Create's
     * {@code SchematicPlacePacket} by a creative fake player, with the stack marked deployed at
     * the second pad. The copy must come out a walker: every leg body its OWN, present, and
     * standing around its hull rather than lying on the floor.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "schematicPasteAllay")
    public static void allayWalkerPastedFromASchematicKeepsItsLegs(GameTestHelper h) {
        String id = "allay_spider/schematic_paste";
        // An empty filter runs every test. Otherwise a test whose id does not contain the filter
        // passes at once without building anything.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 207);
        BlockPos pad2 = flatPad(level, 208);
        BlockPos at = StandaloneWalkers.placeSpider(level, pad.above(), Direction.SOUTH, false, false, StandaloneWalkers.Core.CONNECTOR_WITH_ALLAY);
        String prepared = BuiltLegAssembler.assemble(level, at).getString();

        // A one-element array, because the lambdas cannot assign a local and the checking lambda
        // must see what the paste lambda stored.
        String[] err = new String[1];
        // The paste waits 100 ticks after assembly, and the check at tick 260 gives it 160 more
        // ticks to settle. A failure inside this runnable is only stored in err and reported at
        // tick 260.
        h.runAfterDelay(100, () -> {
            try {
                java.nio.file.Path dir = java.nio.file.Paths.get("schematics", "uploaded", "lw_test");
                java.nio.file.Files.createDirectories(dir);
                // The saved box runs from 16 blocks west and north of the pad, one block up, to 16
                // east and south, 20 up: 33 x 20 x 33 blocks around the walker.
                var exported = com.simibubi.create.content.schematics.SchematicExport.saveSchematic(dir, "walker_copy_allay",
                        true, level, pad.offset(-16, 1, -16), pad.offset(16, 20, 16));
                if (exported == null) {
                    err[0] = "the schematic was not saved";
                    return;
                }
                // Only the file name is passed, with the owner "lw_test", which is also the name
                // of the folder under schematics/uploaded that the file was saved in.
                var schematic = com.simibubi.create.content.schematics.SchematicItem.create(level, exported.file().getFileName().toString(), "lw_test");
                schematic.set(com.simibubi.create.AllDataComponents.SCHEMATIC_DEPLOYED, true);
                // The anchor uses the same offset from pad2 as the saved box used from pad, so the
                // copy stands relative to pad2 as the original stands relative to pad.
                schematic.set(com.simibubi.create.AllDataComponents.SCHEMATIC_ANCHOR, pad2.offset(-16, 1, -16));
                schematic.set(com.simibubi.create.AllDataComponents.SCHEMATIC_ROTATION, net.minecraft.world.level.block.Rotation.NONE);
                schematic.set(com.simibubi.create.AllDataComponents.SCHEMATIC_MIRROR, net.minecraft.world.level.block.Mirror.NONE);
                net.minecraft.server.level.ServerPlayer player = net.neoforged.neoforge.common.util.FakePlayerFactory.get(level,
                        new com.mojang.authlib.GameProfile(java.util.UUID.nameUUIDFromBytes("lw_test".getBytes()), "lw_test"));
                player.gameMode.changeGameModeForPlayer(net.minecraft.world.level.GameType.CREATIVE);
                new com.simibubi.create.content.schematics.packet.SchematicPlacePacket(schematic).handle(player);
            } catch (Exception e) {
                err[0] = String.valueOf(e);
            }
        });

        h.runAfterDelay(260, () -> {
            SubLevel s1 = find(h, pad);
            SubLevel s2 = find(h, pad2);
            WalkerCoreBlockEntity c1 = s1 == null ? null : core(level, s1);
            WalkerCoreBlockEntity c2 = s2 == null ? null : core(level, s2);
            // Keeps whichever of the found core and the core hubOf returns holds more legs; a tie
            // keeps the found core. The checks below read legs only from that core.
            WalkerCoreBlockEntity original = c1 == null ? null : (c1.legs.size() >= hubOf(c1).legs.size() ? c1 : hubOf(c1));
            WalkerCoreBlockEntity copy = c2 == null ? null : (c2.legs.size() >= hubOf(c2).legs.size() ? c2 : hubOf(c2));
            // Runs before any fail or succeed, so both pads get this call on every outcome.
            forceChunks(level, pad, false);
            forceChunks(level, pad2, false);
            if (err[0] != null) {
                h.fail(id + ": " + err[0] + " (" + prepared + ")");
                return;
            }
            if (original == null || copy == null) {
                h.fail(id + ": original " + (original != null) + ", copy " + (copy != null) + " (" + prepared + ")");
                return;
            }
            // The copy's leg bodies must be the copy's own, must exist, and must stay near its hull
            // and above the floor.
            Set<UUID> ids1 = new HashSet<>();
            // These are the original's segment ids; any copy segment whose id is in this set is a
            // body shared with the original.
            for (LegRuntime leg : original.legs) ids1.addAll(leg.built.segments);
            var container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
            var hull2 = s2.logicalPose().position() == null ? null
                    : new net.minecraft.world.phys.Vec3(s2.logicalPose().position().x(),
                    s2.logicalPose().position().y(), s2.logicalPose().position().z());
            int shareSeg = 0, missSeg = 0, fallSeg = 0, seg2 = 0;
            // lowest starts at Double.MAX_VALUE, so the first segment always sets it; with no
            // segments the log shows that value.
            double farthest = 0, lowest = Double.MAX_VALUE;
            for (LegRuntime leg : copy.legs) {
                for (UUID segId : leg.built.segments) {
                    seg2++;
                    if (ids1.contains(segId)) shareSeg++;
                    SubLevel piece = container == null ? null : container.getSubLevel(segId);
                    if (piece == null) {
                        missSeg++;
                        continue;
                    }
                    net.minecraft.world.phys.Vec3 p = new net.minecraft.world.phys.Vec3(piece.logicalPose().position().x(),
                            piece.logicalPose().position().y(), piece.logicalPose().position().z());
                    farthest = Math.max(farthest, p.distanceTo(hull2));
                    lowest = Math.min(lowest, p.y);
                    // A segment counts as fallen when it is more than 12 blocks from the copy's
                    // hull position or more than 2 blocks below pad2.
                    if (p.distanceTo(hull2) > 12 || p.y < pad2.getY() - 2) fallSeg++;
                }
            }
            TorbeVia.LOGGER.info("[gametest] {}: original {} legs, copy {} legs; copy segments {}: {} the original's,"
                            + " {} missing, {} fallen off (farthest {} from its hull, lowest y {}, floor {}); hull y {} ({})",
                    id, original.legs.size(), copy.legs.size(), seg2, shareSeg, missSeg, fallSeg, fmt(farthest),
                    fmt(lowest), pad2.getY(), fmt(hull2.y), prepared);
            // The leg count is checked first, and a copy with no legs fails even when the original
            // has none either. Only the first failing check is reported.
            if (copy.legs.size() != original.legs.size() || copy.legs.isEmpty()) {
                h.fail(id + ": the copy has " + copy.legs.size() + " legs of the original's " + original.legs.size());
            } else if (shareSeg > 0) {
                h.fail(id + ": " + shareSeg + " of the copy's leg bodies are the original's");
            } else if (missSeg > 0) {
                h.fail(id + ": " + missSeg + " of the copy's leg bodies are not there");
            } else if (fallSeg > 0) {
                h.fail(id + ": " + fallSeg + " of the copy's leg bodies fell off it");
            } else {
                h.succeed();
            }
        });
    }

    /** Visits every compound tag in a tag tree, each before the tags under it. */
    private static void walk(net.minecraft.nbt.Tag tag, java.util.function.Consumer<net.minecraft.nbt.CompoundTag> consumer) {
        if (tag instanceof net.minecraft.nbt.CompoundTag c) {
            consumer.accept(c);
            for (String k : c.getAllKeys()) walk(c.get(k), consumer);
        } else if (tag instanceof net.minecraft.nbt.ListTag l) {
            for (net.minecraft.nbt.Tag t : l) walk(t, consumer);
        }
    }

    /**
     * A spider walks and turns, then every joint block is checked: does it drive the leg's own
     * child body, does it share the leg's axis, and does its body turn only about that axis.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "jointLooksSpider")
    public static void spiderJointsDrawnAsTheyBend(GameTestHelper h) {
        jointLooks(h, 139, DemoWalkers.Type.BUILT_SPIDER);
    }

    /** The same joint checks for the giant on swivels. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "jointLooksGiant")
    public static void giantJointsDrawnAsTheyBend(GameTestHelper h) {
        jointLooks(h, 140, DemoWalkers.Type.BUILT_GIANT_SWIVEL);
    }

    /**
     * Knees must bend forward: every hinge of the giant's legs (arms and swivels aside) must
     * turn at rest about an axis with no part along z.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "swivelKnees")
    public static void giantOnSwivelsBendsItsKneesForward(GameTestHelper h) {
        String id = "built_giant_swivel/knees";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 175);
        String prepared = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT_SWIVEL, pad.getY() + 1).getString();
        h.startSequence().thenIdle(60).thenExecute(() -> {
            forceChunks(level, pad, false);
            SubLevel walkerSub = find(h, pad);
            WalkerCoreBlockEntity core = walkerSub == null ? null : core(level, walkerSub);
            if (core == null || core.legs.isEmpty()) {
                h.fail(id + ": no walker (" + prepared + ")");
                return;
            }
            List<String> bad = new ArrayList<>();
            for (int li = 0; li < core.legs.size(); li++) {
                var leg = core.legs.get(li);
                if (leg.arm) continue;
                // restAxes[k] pairs with joints.get(k). Swivel joints and arm legs are skipped, so
                // only knee hinges are judged.
                for (int k = 0; k < leg.built.restAxes.length; k++) {
                    var joint = leg.built.joints.get(k);
                    if (joint.swivel) continue;
                    double[] a = leg.built.restAxes[k];
                    // A hinge that turns in roll (about the forward axis) bends knees sideways.
                    if (Math.abs(a[2]) > 0.1)
                        bad.add("leg " + li + " hinge " + k + " turns about (" + fmt(a[0]) + ", " + fmt(a[1]) + ", " + fmt(a[2]) + ")");
                }
            }
            TorbeVia.LOGGER.info("[gametest] {}: {}", id, bad.isEmpty() ? "every knee bends forward" : bad);
            if (!bad.isEmpty())
                h.fail(id + ": knees bending sideways: " + bad);
            else
                h.succeed();
        });
    }

    /** The same joint checks for the AT-AT. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "jointLooksAtat")
    public static void atatJointsDrawnAsTheyBend(GameTestHelper h) {
        jointLooks(h, 141, DemoWalkers.Type.BUILT_ATAT);
    }

    /** Builds a walker of the given type, drives it, then checks every joint block against its leg's joint. */
    private static void jointLooks(GameTestHelper h, int slot, DemoWalkers.Type type) {
        String id = type.id() + "/joint_looks";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos padPos = flatPad(level, slot);
        String prepared = DemoWalkers.build(level, padPos.above(), Direction.SOUTH, type, padPos.getY() + 1).getString();
        SubLevel[] sub = new SubLevel[1];
        int[] tick = new int[1];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(160, () -> {
                    // The sub-level found on the first successful lookup is reused for every later
                    // tick and for the final check.
                    SubLevel s = sub[0] != null ? sub[0] : find(h, padPos);
                    WalkerCoreBlockEntity core = s == null ? null : core(level, s);
                    // Until the walker is found, the tick counter does not advance, so the input
                    // schedule starts on the first tick with a core.
                    if (core == null || core.legs.isEmpty()) return;
                    sub[0] = s;
                    int t = tick[0]++;
                    startMotor(level, core);
                    // Bit 1, with bit 4 in bursts, for the first 100 ticks; bit 0x100 throughout.
                    int input = t < 100 ? (1 | (t % 50 < 15 ? 4 : 0)) : 0;
                    // Worked: bit 4 is sent on t 0–14 and 50–64. From t 100 to 159 only 0x100 is
                    // sent.
                    core.receiveInput(input | 0x100, level.getGameTime());
                })
                .thenExecute(() -> {
                    forceChunks(level, padPos, false);
                    WalkerCoreBlockEntity core = sub[0] == null ? null : core(level, sub[0]);
                    if (core == null) {
                        h.fail(id + ": no walker (" + prepared + ")");
                        return;
                    }
                    var container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
                    List<String> bad = new ArrayList<>();
                    int checked = 0;
                    for (int li = 0; li < core.legs.size(); li++) {
                        var built = core.legs.get(li).built;
                        for (int k = 0; k < built.joints.size(); k++) {
                            var j = built.joints.get(k);
                            checked++;
                            BlockPos jp = BlockPos.containing(j.parentPlot);
                            String where = "leg " + li + " joint " + k + " at " + jp.toShortString();
                            var be = level.getBlockEntity(jp);
                            if (!(be instanceof LegJointBlockEntity joint)) {
                                bad.add(where + ": no joint block there");
                                continue;
                            }
                            if (!j.child.equals(joint.child()))
                                bad.add(where + ": the block drives " + joint.child() + ", the leg " + j.child);
                            // The block's axis must match the leg's joint axis.
                            var bAxis = joint.axis();
                            // The axes are compared by the sum of their component differences, so
                            // an axis pointing the opposite way also counts as a mismatch.
                            if (bAxis == null || Math.abs(bAxis.x - j.axis.x) + Math.abs(bAxis.y - j.axis.y) + Math.abs(bAxis.z - j.axis.z) > 1e-3)
                                bad.add(where + ": the block's axis " + bAxis + ", the leg's " + j.axis);
                            // The child's turn relative to its parent must leave the joint's axis where it is.
                            var parent = container.getSubLevel(j.parent);
                            var child = container.getSubLevel(j.child);
                            // A missing parent or child body skips the rotation check without
                            // adding a failure.
                            if (parent == null || child == null) continue;
                            // parent⁻¹ · child is the child's orientation in the parent's frame. A
                            // turn purely about the joint axis leaves that axis fixed.
                            org.joml.Quaterniond q = new org.joml.Quaterniond(parent.logicalPose().orientation())
                                    .conjugate().mul(child.logicalPose().orientation());
                            org.joml.Vector3d axis = new org.joml.Vector3d(j.axis.x, j.axis.y, j.axis.z).normalize();
                            // This is the angle between the axis and its image under that relative
                            // turn. It is 0 for a pure hinge turn, and more than 2 degrees counts
                            // as drawn wrong.
                            double off = Math.toDegrees(q.transform(new org.joml.Vector3d(axis)).angle(axis));
                            if (off > 2.0) {
                                double drew = Double.NaN;
                                String more = "";
                                // The leg's last desired rotations are used only when the array
                                // covers index k. For k > 0 the previous joint's desired rotation
                                // stands in as the parent.
                                org.joml.Quaterniond desired = built.prevDesiredRot != null && k < built.prevDesiredRot.length
                                        ? built.prevDesiredRot[k] : null;
                                org.joml.Quaterniond desP = k > 0 && built.prevDesiredRot != null
                                        ? built.prevDesiredRot[k - 1] : null;
                                if (desired != null) {
                                    // How far the child is from the rotation the leg last asked for.
                                    org.joml.Quaterniond d = new org.joml.Quaterniond(desired).conjugate().mul(child.logicalPose().orientation());
                                    // A rotation's angle is 2·acos(|w|). The abs treats q and -q
                                    // as the same rotation, and min(1, …) keeps rounding above 1
                                    // from making acos return NaN.
                                    drew = Math.toDegrees(2 * Math.acos(Math.min(1, Math.abs(d.w))));
                                    more += ", " + fmt(drew) + " deg from where the leg put it";
                                    // ...and how far that asked-for rotation, relative to the parent's, moves the axis.
                                    org.joml.Quaterniond pr = desP != null ? new org.joml.Quaterniond(desP) : new org.joml.Quaterniond(parent.logicalPose().orientation());
                                    org.joml.Quaterniond db = pr.conjugate().mul(desired);
                                    double plan = Math.toDegrees(db.transform(new org.joml.Vector3d(axis)).angle(axis));
                                    more += ", put " + fmt(plan) + " deg off the axis";
                                }
                                bad.add(where + " (" + (core.legs.get(li).arm ? "arm" : "leg") + "): its body turned " + fmt(off) + " deg off the joint's axis" + more);
                            }
                        }
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: {} joints, {} drawn wrong{}", id, checked, bad.size(), bad.isEmpty() ? "" : ": " + String.join("; ", bad));
                    if (!bad.isEmpty()) {
                        // The failure message carries only the first wrong joint; the log line
                        // above lists them all.
                        h.fail(id + ": " + bad.size() + " joints drawn wrong: " + bad.get(0));
                    } else {
                        h.succeed();
                    }
                });
    }

    /** A spider shrunk to half size. */
    @GameTest(template = "walker_arena", timeoutTicks = 700, batch = "pocketShrunk")
    public static void spiderShrunkByPocket(GameTestHelper h) {
        pocketResized(h, "built_spider/pocket_shrunk", 150, 0.5);
    }

    /** A spider grown to three times its size. */
    @GameTest(template = "walker_arena", timeoutTicks = 700, batch = "pocketGrown")
    public static void spiderGrownByPocket(GameTestHelper h) {
        pocketResized(h, "built_spider/pocket_grown", 152, 3.0);
    }

    /** A spider grown to eight times its size. */
    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "pocketHuge")
    public static void spiderHugeByPocket(GameTestHelper h) {
        pocketResized(h, "built_spider/pocket_huge", 154, 8.0);
    }

    /**
     * Resizes a built spider with Create: Pocket Sized, reached by reflection (the test passes
     * when it is absent), then drives it and checks its scale, its hull's height above the
     * floor against the height before the resize times the scale, and how far it walked.
     */
    private static void pocketResized(GameTestHelper h, String id, int slot, double scale) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) {
            h.succeed();
            return;
        }
        Object holder;
        try {
            // The API is reached only by reflection. If the class or method is absent, the test
            // passes after logging that it was skipped.
            holder = Class.forName("com.misterblusky9.pym.api.Pym").getMethod("resize").invoke(null);
        } catch (ReflectiveOperationException e) {
            TorbeVia.LOGGER.info("[gametest] {}: skipped (no Create: Pocket Sized; run with -PtestWithMods=true)", id);
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        // Only the eightfold spider gets this treatment.
        if (scale > 3.0) {
            // A big walker reaches far: load the chunks around the pad and lay a stone floor
            // 90 blocks out on every side.
            BlockPos quad = pad.offset(-90, 0, -90);
            // Offsets 0 to 176 in steps of 16 give 12 by 12 chunk loads, covering the square from
            // pad-90 to pad+90.
            for (int x = 0; x <= 180; x += 16) for (int z = 0; z <= 180; z += 16) level.getChunkAt(quad.offset(x, 0, z));
            // This lays 181 x 181 = 32,761 stone blocks at the pad's height. Flag 2 sends each
            // change to clients without neighbour updates.
            for (int x = -90; x <= 90; x++) for (int z = -90; z <= 90; z++)
                level.setBlock(pad.offset(x, 0, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        String prepared = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        // The top face of the pad block. All heights below are measured from here.
        double floorY = pad.getY() + 1;
        SubLevel[] sub = new SubLevel[1];
        // free[0] is the hull's height above the floor before the resize, free[1] the height after
        // it, and free[2] the lowest planted foot.
        double[] free = new double[3];
        net.minecraft.world.phys.Vec3[] anchor = new net.minecraft.world.phys.Vec3[1];
        int[] tick = new int[1];
        String[] result = {"not asked"};
        h.startSequence()
                .thenIdle(80)
                .thenExecute(() -> {
                    SubLevel s = find(h, pad);
                    // Anything other than a server sub-level leaves sub empty, and the final step
                    // then fails with "no walker".
                    if (!(s instanceof ServerSubLevel server)) return;
                    sub[0] = s;
                    net.minecraft.world.phys.Vec3 p = position(s);
                    free[0] = p.y - floorY;
                    try {
                        // Each builder call returns the next request object. Methods are looked up
                        // on that object's runtime class, and submit's result is kept only as text
                        // for the log.
                        Object request = holder.getClass().getMethod("request", ServerSubLevel.class).invoke(holder, server);
                        request = request.getClass().getMethod("scaleTo", double.class).invoke(request, scale);
                        request = request.getClass().getMethod("propagate", boolean.class).invoke(request, true);
                        request = request.getClass().getMethod("unsupported").invoke(request);
                        result[0] = String.valueOf(request.getClass().getMethod("submit").invoke(request));
                    } catch (ReflectiveOperationException e) {
                        result[0] = "failed: " + e;
                    }
                })
                .thenIdle(160)
                .thenExecuteFor(200, () -> {
                    WalkerCoreBlockEntity core = sub[0] == null ? null : core(level, sub[0]);
                    if (core == null || core.legs.isEmpty()) return;
                    // The measurements are taken on the first tick that finds a core, 160 ticks
                    // after the resize was submitted.
                    if (tick[0]++ == 0) {
                        // Measured once, after the resize: start position, hull height and lowest foot.
                        anchor[0] = position(sub[0]);
                        free[1] = anchor[0].y - floorY;
                        double low = Double.MAX_VALUE;
                        // If no walking leg has a foot, low stays at Double.MAX_VALUE.
                        for (LegRuntime leg : core.walking()) {
                            if (leg.actualFoot != null) low = Math.min(low, leg.actualFoot.y * core.frameScale - floorY);
                        }
                        free[2] = low;
                        var container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
                        StringBuilder perLeg = new StringBuilder();
                        for (LegRuntime leg : core.legs) {
                            SubLevel piece = container == null ? null : container.getSubLevel(leg.built.segments.get(0));
                            perLeg.append(piece == null ? " -" : " " + fmt(piece.logicalPose().scale().x()));
                        }
                        TorbeVia.LOGGER.info("[gametest] {}: resize {}; hull scale {}, legs{}; hull {} above the floor (was {}), lowest foot {}; shaft {} rpm, powered {}, {} feet planted, mass {}",
                                id, result[0], fmt(sub[0].logicalPose().scale().x()), perLeg, fmt(free[1]), fmt(free[0]),
                                fmt(free[2]), fmt(kinetic(level, core).getSpeed()), core.isPowered(), core.stanceCount, fmt(core.totalMass));
                    }
                    startMotor(level, core);
                    core.receiveInput(1 | 0x100, level.getGameTime());
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    WalkerCoreBlockEntity core = sub[0] == null ? null : core(level, sub[0]);
                    if (core == null || anchor[0] == null) {
                        h.fail(id + ": no walker (" + prepared + "; shrink " + result[0] + ")");
                        return;
                    }
                    double now = sub[0].logicalPose().scale().x();
                    double dist = position(sub[0]).subtract(anchor[0]).horizontalDistance();
                    double nowFree = position(sub[0]).y - floorY;
                    TorbeVia.LOGGER.info("[gametest] {}: scale {}, walked {} blocks, hull {} above the floor at the end, {} feet planted",
                            id, fmt(now), fmt(dist), fmt(nowFree), core.stanceCount);
                    // The scale must be within 10% of the target; for 8.0 that is 7.2 to 8.8.
                    if (Math.abs(now - scale) > 0.1 * scale) {
                        h.fail(id + ": not resized (scale " + fmt(now) + ", " + result[0] + ")");
                    } else if (Math.abs(nowFree - free[0] * now) > 1.0 + 0.15 * free[0] * now) {
                        h.fail(id + ": hull " + fmt(nowFree) + " above the floor, " + fmt(free[0] * now) + " expected at scale " + fmt(now));
                    } else if (dist < 2.0 * Math.min(1.0, now)) {
                        h.fail(id + ": walked only " + fmt(dist) + " blocks at scale " + fmt(now));
                    } else {
                        h.succeed();
                    }
                });
    }

    // ---- Gravity -----------------------------------------------------

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "fallSpider")
    public static void spiderFallsFreely(GameTestHelper h) {
        // The timeout must exceed the sequence length: 80 idle, 1 dig, 140 recorded and 1 final
        // tick make 222 of the 500.
        fallsFreely(h, 169, DemoWalkers.Type.BUILT_SPIDER);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "fallBiped")
    public static void bipedFallsFreely(GameTestHelper h) {
        fallsFreely(h, 170, DemoWalkers.Type.BUILT_BIPED);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "fallAtat")
    public static void atatFallsFreely(GameTestHelper h) {
        fallsFreely(h, 171, DemoWalkers.Type.BUILT_ATAT);
    }

    /** Digs a pit under the walker with the motor running and measures the fall: in the first second it
        must drop at least 70% of what a freely falling body would. */
    private static void fallsFreely(GameTestHelper h, int slot, DemoWalkers.Type type) {
        String name = type.id() + "/fall";
        // With the property unset, every test runs. Otherwise a test whose name does not contain
        // the filter passes at once without building anything.
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !name.contains(only)) { h.succeed(); return; }

        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();

        final int fellTicks = 40;
        // These one-element arrays let the sequence lambdas update state that must be effectively
        // final when captured.
        SubLevel[] walker = new SubLevel[1];
        double[] y0 = {Double.NaN};
        double[] fell = new double[3]; // [0 blocks fallen in the first second, 1 fastest single tick, 2 tick it reached the floor]
        double[] last = {Double.NaN};
        int[] tick = new int[1];

        h.startSequence()
            .thenIdle(80)   // let the walker settle before the test acts
            .thenExecute(() -> {
                walker[0] = find(h, pad);
                // Clear a 40-block pit under the pad with a stone floor at its bottom.
                for (int i = -24; i < 24; i++) for (int k = -24; k < 24; k++) {
                    // Flag 2 sends the change to clients without neighbour updates. dy runs from 0
                    // to -39, so the pad itself is cleared as well. The stone floor then covers
                    // the 48 by 48 area at -40.
                    for (int dy = 0; dy > -40; dy--) level.setBlock(pad.offset(i, dy, k), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    level.setBlock(pad.offset(i, -40, k), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                // y0 is read only after the pit is dug, so the fall is measured from the moment
                // support is removed. It stays NaN when no walker was found, and the final step
                // checks for that.
                if (walker[0] != null) y0[0] = position(walker[0]).y;
            })
            // Keep the motor running and record the fall.
            .thenExecuteFor(fellTicks + 100, () -> {
                if (walker[0] == null || walker[0].isRemoved()) return;
                WalkerCoreBlockEntity core = core(level, walker[0]);
                // The motor is started again on every tick, so the fall is measured with it
                // running throughout.
                if (core != null) startMotor(level, core);
                int t = tick[0]++;
                double y = position(walker[0]).y;
                // The first recorded tick has no previous height and is skipped. After that
                // fell[1] keeps the largest drop between two consecutive ticks.
                if (!Double.isNaN(last[0])) fell[1] = Math.max(fell[1], last[0] - y);
                last[0] = y;
                // At 20 ticks a second, tick 20 marks one second. t only counts ticks on which the
                // walker existed, so this is one second after the pit was dug.
                if (t == 20) fell[0] = y0[0] - y;
                // The floor lies 40 below the pad, so coming within 2 blocks of it counts as
                // landing. Zero in fell[2] means not yet reached.
                if (fell[2] == 0 && y0[0] - y > 38) fell[2] = t;
                // When the harness is filtered onto exactly this test, log the body every five ticks.
                if (t % 5 == 0 && only.equals(name) && core != null)
                    TorbeVia.LOGGER.info("[fall] {} t={} fallen {} stance={} airTicks={} supportScale={} hErr={}",
                        name, t, fmt(y0[0] - y), core.stanceCount, core.airTicks,
                        fmt(core.supportScale), fmt(core.heightError));
            })
            .thenExecute(() -> {
                // Every outcome passes through here before the checks, so this call runs whether
                // the test fails or succeeds.
                forceChunks(level, pad, false);
                if (walker[0] == null || Double.isNaN(y0[0])) { h.fail(name + ": no walker (" + result + ")"); return; }
                // For example, if fallGravity returns 9.8, a is 4.9, so the walker must have
                // dropped at least 3.43 blocks by tick 20.
                double a = 0.5 * WalkerPhysics.fallGravity(level);
                TorbeVia.LOGGER.info("[gametest] {}: fell {} blocks in the first second ({} falling freely), fastest {} blocks a tick, reached the floor in {} ticks",
                    name, fmt(fell[0]), fmt(a), fmt(fell[1]), (int) fell[2]);
                if (fell[0] < 0.7 * a) {
                    h.fail(name + ": fell only " + fmt(fell[0]) + " blocks in the first second, "
                        + fmt(a) + " falling freely");
                    return;
                }
                h.succeed();
            });
    }

    // ---- Sideways movement ---------------------------------------------

    /** Walks the spider sideways (strafe right) and asserts it travels laterally and holds its heading. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "crabWalk")
    public static void spiderCrabWalks(GameTestHelper h) {
        String name = "built_spider/crab";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !name.contains(only)) { h.succeed(); return; }

        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 118);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        SubLevel[] walker = new SubLevel[1];
        Vec3[] start = {null};
        double[] yaw = new double[2]; // [0 start heading, 1 worst turn]
        int[] tick = new int[1];

        h.startSequence()
            .thenIdle(80) // let the walker settle before walking starts
            .thenExecuteFor(200, () -> {
                // The walker is searched for again until one with a core and legs appears, then
                // cached. t counts only usable ticks, so a late find leaves fewer measured ticks
                // than the window.
                SubLevel w = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = w == null ? null : core(level, w);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = w;
                int t = tick[0]++;
                startMotor(level, core);
                // The input word is sent again on every tick, together with the current game time.
                core.receiveInput(262408, level.getGameTime());
                // Rotating the local +x axis gives the body's forward direction in the world.
                // atan2(-z, x) turns it into a heading in degrees: forward (1,0,0) reads 0, and
                // forward (0,0,-1) reads 90.
                Vector3d fwd = w.logicalPose().orientation().transform(new Vector3d(1, 0, 0));
                double heading = Math.toDegrees(Math.atan2(-fwd.z, fwd.x));
                if (t == 0) { start[0] = position(w); yaw[0] = heading; }
                // wrapDegrees keeps the difference within ±180, so a heading that crosses ±180
                // counts as a small turn rather than a jump of 360.
                yaw[1] = Math.max(yaw[1], Math.abs(Mth.wrapDegrees(heading - yaw[0])));
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                if (walker[0] == null || start[0] == null) { h.fail(name + ": no walker (" + result + ")"); return; }
                Vec3 d = position(walker[0]).subtract(start[0]);
                double dx = -d.x, dz = d.z; // its right is -x
                final double expect = 3.0;
                TorbeVia.LOGGER.info("[gametest] {}: went {} blocks to its right, {} ahead, turned up to {} deg",
                    name, fmt(dx), fmt(dz), fmt(yaw[1]));
                if (dx < expect) { h.fail(name + ": went only " + fmt(dx) + " blocks to its right"); }
                if (Math.abs(dz) > 1.5) { h.fail(name + ": drifted " + fmt(dz) + " blocks ahead walking sideways"); }
                if (yaw[1] > 10.0) { h.fail(name + ": turned " + fmt(yaw[1]) + " degrees walking sideways"); }
                h.succeed();
            });
    }

    // ---- Mouse steering -------------------------------------------------
    /** Turns the spider by mouse input and checks that it follows a sweep, stops turning when the mouse
        stops, turns on a flick without making up the turn afterwards, and stays on the spot. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "mouseTurn")
    public static void spiderTurnsByMouse(GameTestHelper h) {
        String name = "built_spider/mouse_turn";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !name.contains(only)) { h.succeed(); return; }

        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 130);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        SubLevel[] walker = new SubLevel[1];
        Vec3[] start = {null};
        double[] yaw = new double[5]; // [0 start, 1 after the 60 degree sweep, 2 twenty ticks later,
                                      //  3 at the 90 degree flick, 4 the end]
        int[] tick = new int[1];

        h.startSequence()
            .thenIdle(80) // let the walker settle before walking starts
            // Sweep 60 degrees to the right over 30 ticks, stop, then flick 90 degrees in one step.
            .thenExecuteFor(160, () -> {
                SubLevel w = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = w == null ? null : core(level, w);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = w;
                int t = tick[0]++;
                startMotor(level, core);
                core.receiveInput(256, level.getGameTime());
                // Thirty ticks at 2 degrees makes the 60-degree sweep. yaw[1] is accepted between
                // 40 and 70 degrees to the right.
                if (t < 30) core.receiveTurn(Math.toRadians(-2.0)); // 2 degrees a tick to the right
                if (t == 80) core.receiveTurn(Math.toRadians(-90.0)); // a flick, as a fast mouse movement gives one
                Vector3d fwd = w.logicalPose().orientation().transform(new Vector3d(1, 0, 0));
                double heading = Math.toDegrees(Math.atan2(-fwd.z, fwd.x));
                if (t == 0) { start[0] = position(w); yaw[0] = heading; }
                double turned = Mth.wrapDegrees(heading - yaw[0]);
                // By tick 30 the turns sent on ticks 0 to 29 have been applied, which is 60
                // degrees in all.
                if (t == 30) yaw[1] = turned;        // end of the sweep
                if (t == 50) yaw[2] = turned;        // twenty ticks later
                if (t == 80) yaw[3] = turned;        // at the flick
                yaw[4] = turned;                     // latest
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                if (walker[0] == null || start[0] == null) { h.fail(name + ": no walker (" + result + ")"); return; }
                double forward = position(walker[0]).subtract(start[0]).horizontalDistance();
                // Both differences are read against earlier headings. coast covers ticks 30 to 50,
                // and flick covers tick 80 to the last tick, 159. A flick passes only when it ends
                // between 2 and 30 of the requested 90 degrees to the right.
                double coast = yaw[2] - yaw[1], flick = yaw[4] - yaw[3]; // a right turn is a negative yaw
                TorbeVia.LOGGER.info("[gametest] {}: swept 60 deg right: turned {} deg with the mouse, {} more after it stopped; flicked 90: turned {}; moved {} blocks",
                    name, fmt(-yaw[1]), fmt(-coast), fmt(-flick), fmt(forward));
                // It turned with the mouse.
                if (yaw[1] > -40 || yaw[1] < -70)
                    { h.fail(name + ": turned " + fmt(-yaw[1]) + " degrees with a 60 degree sweep"); return; }
                // It must stop turning once the mouse stops.
                if (Math.abs(coast) > 5.0)
                    { h.fail(name + ": went on turning " + fmt(-coast) + " degrees after the mouse stopped"); return; }
                // A flick must turn it, but not be made up in full afterwards.
                if (flick < -30) { h.fail(name + ": a flick turned it " + fmt(-flick) + " degrees - it made up the turn afterwards"); return; }
                if (flick > -2)  { h.fail(name + ": a flick did not turn it (" + fmt(-flick) + " degrees)"); return; }
                if (forward > 1.5) { h.fail(name + ": moved " + fmt(forward) + " blocks turning on the spot"); return; }
                h.succeed();
            });
    }

    // ---- Held-still arm ------------------------------------------------

    /** The giant demo carries an arm on each side; switching one still must hold its shoulder while the
        other arm keeps swinging. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "armStill")
    public static void giantArmHeldStill(GameTestHelper h) {
        String name = "built_giant/arm_still";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !name.contains(only)) { h.succeed(); return; }

        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 119);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT, pad.getY() + 1).getString();

        SubLevel[] walker = new SubLevel[1];
        double[] swing = new double[2];        // [0 the arm switched still, 1 the other arm]
        boolean[] set = new boolean[1];
        int[] tick = new int[1];

        h.startSequence()
            .thenIdle(80)   // let the walker settle before walking starts
            .thenExecuteFor(200, () -> {
                SubLevel w = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = w == null ? null : core(level, w);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = w;
                int t = tick[0]++;
                startMotor(level, core);
                // The input word switches to a different value from tick 20 onward.
                core.receiveInput(t >= 20 ? 257 : 256, level.getGameTime());
                LegRuntime still = WalkerLimbs.limb(core, 1), other = WalkerLimbs.limb(core, 2);
                if (still == null || other == null || !still.arm || !other.arm
                        || still.armBase == null || other.armBase == null) return;
                // The joint is switched only once. Every tick before that, and the tick it
                // succeeds, returns early, so no swing is recorded unless the switch happened.
                if (!set[0]) {
                    // Switch the shoulder joint of the first arm still.
                    BlockPos joint = BlockPos.containing(still.built.joints.get(still.shoulder).parentPlot);
                    if (level.getBlockEntity(joint) instanceof LegJointBlockEntity j && j.inArm()) {
                        j.setStill(true);
                        set[0] = true;
                    }
                    return;
                }
                // Swing is sampled only from tick 60 to 199. A shoulder that moves only while the
                // stance forms is not counted.
                if (t < 60) return; // give the stance and the arm a few seconds of walking first
                // Angles here are radians, as the conversion to degrees below shows. The limit of
                // 3 degrees is about 0.052 radians.
                swing[0] = Math.max(swing[0], Math.abs(still.built.angles[still.shoulder] - still.armBase[still.shoulder]));
                swing[1] = Math.max(swing[1], Math.abs(other.built.angles[other.shoulder] - other.armBase[other.shoulder]));
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                TorbeVia.LOGGER.info("[gametest] {}: switched still {}, its shoulder swung {} deg, the other arm's {} deg",
                    name, set[0], fmt(Math.toDegrees(swing[0])), fmt(Math.toDegrees(swing[1])));
                if (!set[0]) { h.fail(name + ": no arm joint to switch still (" + result + ")"); return; }
                // The still shoulder must barely move.
                if (Math.toDegrees(swing[0]) > 3.0) { h.fail(name + ": the still shoulder swung " + fmt(Math.toDegrees(swing[0])) + " degrees"); return; }
                // The other arm must still be swinging.
                if (Math.toDegrees(swing[1]) < 8.0) { h.fail(name + ": the other arm swung only " + fmt(Math.toDegrees(swing[1])) + " degrees"); return; }
                h.succeed();
            });
    }

    // ---- Assembly show ---------------------------------------------------

    /** The assembly show must build the walker: the first click starts it, and a second click does
        not start it again. */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "assemblyShow")
    public static void assemblyLightsUpThenAssembles(GameTestHelper h) {
        String name = "built_giant/assembly_show";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !name.contains(only)) { h.succeed(); return; }

        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 173);
        BlockPos core = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT,
            pad.getY() + 1);
        // begin is called twice in a row within the same tick. The test treats null as started and
        // any returned message as a refusal.
        Component problem = WalkerAssemblyShow.begin(level, core, null);
        // A second click while the first is still running must start nothing.
        Component second = WalkerAssemblyShow.begin(level, core, null);

        h.startSequence()
            .thenIdle(11)
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                boolean built = find(h, pad) != null;
                TorbeVia.LOGGER.info("[gametest] {}: problem {}, second click {}, assembled {}",
                    name, problem, second == null ? null : second.getString(), built);
                if (problem != null) { h.fail(name + ": " + problem.getString()); return; }
                if (second == null) { h.fail(name + ": a second click started it again"); return; }
                if (!built) { h.fail(name + ": not assembled at once"); return; }
                h.succeed();
            });
    }

    // ---- Remote controller ---------------------------------------------

    /** A remote in hand walks the walker it is linked to, and a remote that is not linked drives nothing. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "remote")
    public static void remoteInHandSteersItsWalker(GameTestHelper h) {
        String name = "built_spider/remote";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !name.contains(only)) { h.succeed(); return; }

        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 174);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
            DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        // A fake player holds the remote.
        ServerPlayer pilot = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "remote_pilot"));
        pilot.teleportTo(pad.getX() + 0.5, pad.getY() + 1, pad.getZ() + 20.5);
        ItemStack held = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        pilot.setItemInHand(InteractionHand.MAIN_HAND, held);

        SubLevel[] walker = new SubLevel[1];
        Vec3[] start = {null};
        double[] moved = new double[2]; // [0 with the unlinked remote, 1 with the linked one]
        int[] tick = new int[1];

        h.startSequence()
            .thenIdle(60)
            .thenExecuteFor(200, () -> {
                SubLevel w = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = w == null ? null : core(level, w);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = w;
                startMotor(level, core);
                int t = tick[0]++;
                if (t == 0) start[0] = position(w);
                // Link the remote at tick 60 and measure again from there.
                if (t == 60) {
                    // What it wandered during ticks 0 to 60 with the remote unlinked. start is
                    // then reset so the linked run is measured on its own.
                    moved[0] = horizontal(position(w).subtract(start[0])); // unlinked: what it wandered
                    ((RemoteControllerItem) held.getItem()).link(held, core.walkerId());
                    start[0] = position(w);
                }
                // Send the pilot's control packet through its handler every tick.
                WalkerControlPayload.apply(new WalkerControlPayload(
                    BlockPos.ZERO, 257, (byte) 0, (byte) 0, 0, (byte) 0, (byte) 1, ""), pilot);
                // This is measured from tick 61 to 199 relative to the position at linking.
                if (t > 60) moved[1] = horizontal(position(w).subtract(start[0]));
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                TorbeVia.LOGGER.info("[gametest] {}: unlinked moved {} blocks, linked {} ({})",
                    name, fmt(moved[0]), fmt(moved[1]), result);
                if (moved[0] > 0.5) { h.fail(name + ": an unlinked remote moved the walker " + fmt(moved[0]) + " blocks"); return; }
                if (moved[1] < 1.5) { h.fail(name + ": the linked remote moved the walker only " + fmt(moved[1]) + " blocks"); return; }
                h.succeed();
            });
    }

    /**
     * The vertical part is ignored, so settling or bobbing does not count as travel.
     */
    private static double horizontal(Vec3 v) { return Math.hypot(v.x, v.z); }

    // ---- Latched walk keys ----------------------------------------------

    /** Walk keys left latched keep the walker walking with nobody at the controls until a pilot's keys
        stop it again, driven through the core's input handling. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "latch")
    public static void walkKeysLeftHeldKeepTheWalkerWalking(GameTestHelper h) {
        String name = "built_spider/latch";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !name.contains(only)) { h.succeed(); return; }

        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 176);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
            DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        SubLevel[] walker = new SubLevel[1];
        Vec3[] mark = new Vec3[3]; // [start, after walking unattended, then how far it moved once stopped]
        int[] tick = new int[1];

        h.startSequence()
            .thenIdle(60)
            // Latch the walk keys at the start, send plain input from tick 120, then measure whether it stopped.
            .thenExecuteFor(240, () -> {
                SubLevel w = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = w == null ? null : core(level, w);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = w;
                startMotor(level, core);
                int t = tick[0]++;
                if (t == 0) {
                    // The input is sent only once, at tick 0. Nothing else is sent until tick 120,
                    // so any walking in between comes from the latched keys.
                    core.receiveInput(524545, level.getGameTime());
                    mark[0] = position(w);
                }
                if (t == 100) mark[1] = position(w); // walked 5s hands-free
                // From tick 120 plain input is sent every tick. This leaves 60 ticks to stop
                // before the measurement starts at tick 180.
                if (t >= 120) core.receiveInput(256, level.getGameTime());
                if (t == 180) mark[2] = position(w); // measure from here once it has stopped
                // mark[2] changes meaning here: from tick 180 it holds a position, and from tick
                // 230 its x holds the horizontal distance moved over those 50 ticks, which the
                // final check reads as relatched.
                if (t == 230) mark[2] = new Vec3(horizontal(position(w).subtract(mark[2])), 0, 0);
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                // A mark stays null if the walker never reached that tick of the window.
                if (mark[0] == null || mark[1] == null || mark[2] == null) {
                    h.fail(name + ": no walker (" + result + ")");
                    return;
                }
                double hands = horizontal(mark[1].subtract(mark[0]));
                double relatched = mark[2].x;
                TorbeVia.LOGGER.info("[gametest] {}: walked {} blocks with nobody at the controls, {} once stopped",
                    name, fmt(hands), fmt(relatched));
                if (hands < 2.0) { h.fail(name + ": left walking, it walked only " + fmt(hands) + " blocks"); return; }
                if (relatched > 0.5) { h.fail(name + ": a pilot's keys did not stop it (" + fmt(relatched) + " blocks)"); return; }
                h.succeed();
            });
    }

    // ---- Performance ----------------------------------------------------

    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfSpider")
    public static void perfSpider(GameTestHelper h) {
        perf(h, 177, DemoWalkers.Type.BUILT_SPIDER, 5);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfGiant")
    public static void perfGiant(GameTestHelper h) {
        perf(h, 185, DemoWalkers.Type.BUILT_GIANT, 12);
    }

    /**
     * Logs how long the walker's own work takes while standing, walking, and walking at the edge
     * of a pit. Runs only when the test filter asks for perf.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfAtat")
    public static void perfAtat(GameTestHelper h) {
        perf(h, 186, DemoWalkers.Type.BUILT_ATAT, 10);
    }

    /** The same measurement for the long-legged demo walker. */
    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfLong")
    public static void perfLong(GameTestHelper h) {
        perf(h, 187, DemoWalkers.Type.BUILT_LONG_LEGS, 16);
    }

    private static void perf(GameTestHelper h, int slot, DemoWalkers.Type type, int depth) {
        String name = type.id() + "/perf";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // Unlike the other tests, an empty filter skips this one. A filter of exactly "perf" runs
        // both walkers. Any other filter containing "perf" must appear within the name.
        if (!filter.contains("perf") || (!filter.equals("perf") && !name.contains(filter))) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();
        // Clear a pit ahead of the pad and floor it at the given depth.
        for (int x = -24; x < 24; x++) for (int z = 9; z < 24; z++) {
            // Flag 2 sends the change to clients without neighbour updates. Rows 0 to -19 are
            // cleared, then the floor is laid at -depth, so depth must stay below 20 (10 and 16
            // here).
            for (int y = 0; y > -20; y--) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(pad.offset(x, -depth, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        // One-element arrays hold state the sequence lambdas change, since captured locals must be
        // effectively final.
        SubLevel[] walker = new SubLevel[1];
        String[] phases = {"standing", "walking", "at the edge"};
        double[] ms = new double[3], msMax = new double[3], work = new double[3], workMax = new double[3];
        int[] n = new int[3];
        double[] tickTotal = new double[3], tickMax = new double[3];
        int[] tickSamples = new int[3];
        long[] lastNanos = {0}, lastWork = {0};
        int[] tick = new int[1];
        double[] start = new double[1];
        h.startSequence()
                // Let the builder's blocks settle before the clock starts.
                .thenIdle(60)
                .thenExecuteFor(600, () -> {
                    int t = tick[0]++;
                    // NANOS and WORK are running totals. The per-tick cost is the difference from
                    // the previous tick's reading.
                    long nanos = WalkerCoreBlockEntity.NANOS.sum();
                    long poses = JointChain.WORK.sum();
                    SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    // Ticks 0-99 stand, 100-299 walk and 300-599 reach the pit, matching the
                    // switch of input from 256 to 1025 at tick 100.
                    int phase = t < 100 ? 0 : t < 300 ? 1 : 2;
                    // Sampling the server's recent tick times once per hundred ticks counts each
                    // window about once. Each window is credited to the phase of its last tick.
                    if (t % 100 == 99) {
                        // Server tick times, gathered once every hundred ticks.
                        for (long v : level.getServer().getTickTimesNanos()) {
                            tickTotal[phase] += v / 1e6;
                            tickMax[phase] = Math.max(tickMax[phase], v / 1e6);
                            tickSamples[phase]++;
                        }
                    }
                    // The first few ticks of each phase are left out of the averages.
                    if (t > 0 && t % 100 > 5 && core != null) {
                        double m = (nanos - lastNanos[0]) / 1e6, w = poses - lastWork[0];
                        ms[phase] += m;
                        work[phase] += w;
                        msMax[phase] = Math.max(msMax[phase], m);
                        workMax[phase] = Math.max(workMax[phase], w);
                        n[phase]++;
                    }
                    // Updated even before the walker is found, so the first counted delta covers a
                    // single tick.
                    lastNanos[0] = nanos;
                    lastWork[0] = poses;
                    if (core == null) return;
                    walker[0] = sub;
                    // The start of the run is taken on the first tick; distance moved is measured
                    // along +z because the walker is built facing south.
                    if (t == 0) start[0] = position(sub).z;
                    startMotor(level, core);
                    core.receiveInput(t >= 100 ? 1025 : 256, level.getGameTime());
                })
                .thenExecute(() -> {
                    double moved = walker[0] == null ? 0 : position(walker[0]).z - start[0];
                    forceChunks(level, pad, false);
                    StringBuilder out = new StringBuilder();
                    for (int i = 0; i < 3; i++) {
                        // A phase with no samples divides by 1 and reports zeros instead of NaN.
                        int d = Math.max(1, n[i]);
                        out.append(phases[i]).append(": ").append(fmt(ms[i] / d)).append(" ms (most ")
                                .append(fmt(msMax[i])).append("), ").append(Math.round(work[i] / d))
                                .append(" poses (most ").append(Math.round(workMax[i])).append("), server tick ")
                                .append(fmt(tickTotal[i] / Math.max(1, tickSamples[i]))).append(" ms (most ")
                                .append(fmt(tickMax[i])).append("); ");
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: {}moved {} ({})",
                            name, out, fmt(moved), result);
                    h.succeed();
                });
    }

    /** A spider with Alt held turns and leans its hull while it is in the air. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "airSteer")
    public static void spiderTurnsItsHullInTheAir(GameTestHelper h) {
        airSteer(h, 178, true);
    }

    /** The same jump without Alt: the hull should not turn. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "airSteerNone")
    public static void spiderJumpsWithoutAltKeepsItsHeading(GameTestHelper h) {
        airSteer(h, 179, false);
    }

    private static void airSteer(GameTestHelper h, int slot, boolean alt) {
        String name = "built_spider/air_steer" + (alt ? "" : "_none");
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // An empty filter runs this test; otherwise the filter must appear within the name.
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        // NaN marks that the take-off heading has not been recorded yet.
        double[] air = {Double.NaN, 0, 0}; // heading at take-off, most turned, most tilted
        int[] tick = new int[1];
        int[] airTicks = new int[1];
        h.startSequence()
                // Let the spawned body settle.
                .thenIdle(60)
                .thenExecuteFor(200, () -> {
                    SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = sub;
                    startMotor(level, core);
                    // The tick count starts only once a core with legs is found, so the 35-tick
                    // jump window is relative to that.
                    int t = tick[0]++;
                    // 64 is added to 256 for the first 35 ticks only.
                    core.receiveInput((t < 35 ? 64 : 0) | 256, level.getGameTime());
                    Quaterniond q = sub.logicalPose().orientation();
                    Vector3d x = q.transform(new Vector3d(1, 0, 0));
                    Vector3d up = q.transform(new Vector3d(0, 1, 0));
                    // Yaw of the hull's local x axis in degrees, counter-clockwise seen from
                    // above: an axis pointing along -z gives 90.
                    double heading = Math.toDegrees(Math.atan2(-x.z, x.x));
                    // Count only ticks with no foot in stance, once the jump input has been given.
                    if (t > 35 && core.stanceCount == 0) {
                        airTicks[0]++;
                        if (Double.isNaN(air[0])) air[0] = heading;
                        // wrapDegrees keeps the change within ±180, so crossing the ±180 seam does
                        // not count as a turn of nearly 360.
                        air[1] = Math.max(air[1], Math.abs(Mth.wrapDegrees(heading - air[0])));
                        // Tilt is the angle between the hull's up and world up. The clamp stops
                        // rounding above 1 from giving NaN out of acos.
                        air[2] = Math.max(air[2], Math.toDegrees(Math.acos(Math.min(1, up.y))));
                        if (alt) {
                            // What holding Alt while moving the mouse sends.
                            core.receiveLean(Math.toRadians(20), 0);
                            // Sent every airborne tick, so the turn request adds up: 10 air ticks
                            // ask for 30 degrees.
                            core.receiveTurn(Math.toRadians(3));
                        }
                    }
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: {} ticks in the air, turned {} deg, leaned {} deg ({})",
                            name, airTicks[0], fmt(air[1]), fmt(air[2]), result);
                    // Passing needs at least 5 airborne ticks. With Alt it must turn at least 10
                    // and lean at least 8 degrees; without Alt it may turn at most 5.
                    if (airTicks[0] < 5) h.fail(name + ": it never left the ground (" + airTicks[0] + " ticks)");
                    else if (alt && (air[1] < 10 || air[2] < 8))
                        h.fail(name + ": with Alt it turned " + fmt(air[1]) + " and leaned " + fmt(air[2]) + " degrees in the air");
                    else if (!alt && air[1] > 5)
                        h.fail(name + ": without Alt it turned " + fmt(air[1]) + " degrees in the air");
                    else h.succeed();
                });
    }

    /**
     * The Pilot Controls are a Drive-by-Wire source: held keys show on their channels, and the
     * channels go off once the pilot stops sending.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "driveByWire")
    public static void pilotControlsAreAWireSource(GameTestHelper h) {
        String name = "drive_by_wire";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // Skipped when Drive-by-Wire is not loaded, since the compat calls need it.
        if ((!filter.isEmpty() && !name.contains(filter)) || !ModList.get().isLoaded("drivebywire")) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 180);
        BlockPos controls = pad.above();
        level.setBlock(controls, ModContent.PILOT_CONTROLS.get().defaultBlockState(), Block.UPDATE_ALL);
        // A fresh random profile gives each run its own fake pilot.
        ServerPlayer pilot = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "wire_pilot"));
        // The pilot stands two blocks south of the controls.
        pilot.setPos(controls.getX() + 0.5, controls.getY(), controls.getZ() + 2.5);

        boolean source = DriveByWireCompat.isSource(level.getBlockState(controls).getBlock());
        var held = new HashMap<String, Integer>();
        // Lamps wired to two of the channels show whether the signals reach the world.
        BlockPos lampDrop = controls.east(3), lampUse = controls.west(3);
        boolean[] lit = new boolean[2];
        level.setBlock(lampDrop, Blocks.REDSTONE_LAMP.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lampUse, Blocks.REDSTONE_LAMP.defaultBlockState(), Block.UPDATE_ALL);
        DriveByWireCompat.connect(level, controls, lampDrop, Direction.UP, "let_it_walk.wire.drop");
        DriveByWireCompat.connect(level, controls, lampUse, Direction.UP, "let_it_walk.wire.right_click");
        h.startSequence()
                // W, Q and right click held while the controls are occupied.
                .thenExecuteFor(10, () ->
                        WalkerControlPayload.apply(new WalkerControlPayload(controls, 10497, (byte) 0, (byte) 0), pilot))
                .thenExecute(() -> {
                    held.putAll(DriveByWireCompat.signals(level, controls));
                    lit[0] = level.getBlockState(lampDrop).getValue(RedstoneLampBlock.LIT);
                })
                .thenIdle(50)
                .thenExecute(() -> {
                    Map<String, Integer> after = DriveByWireCompat.signals(level, controls);
                    lit[1] = level.getBlockState(lampDrop).getValue(RedstoneLampBlock.LIT);
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: wire source {}, held {} (lamp lit {}), after the pilot left {} (lamp lit {})",
                            "drive_by_wire", source, held, lit[0], after, lit[1]);
                    if (!source) h.fail(name + ": the Pilot Controls are not a wire source");
                    else if (held.getOrDefault("let_it_walk.wire.drop", 0) != 15
                            || held.getOrDefault("let_it_walk.wire.right_click", 0) != 15
                            || held.size() != 2
                            || !lit[0])
                        h.fail(name + ": channels while W, Q and right click were held: " + held);
                    else if (!after.isEmpty() || lit[1])
                        h.fail(name + ": still on after the pilot left: " + after);
                    else h.succeed();
                });
    }

    /** Checks that the hooks keeping Simulated's merging glue from merging walkers have applied. */
    @GameTest(template = "walker_arena", batch = "mergingGlue")
    public static void mergingGlueLeavesWalkersWhole(GameTestHelper h) {
        String name = "merging_glue";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // Skipped when Simulated is not loaded. If it is loaded but the class is absent, the test
        // fails.
        if ((!filter.isEmpty() && !name.contains(filter)) || !ModList.get().isLoaded("simulated")) {
            h.succeed();
            return;
        }
        try {
            Class<?> glue = Class.forName(
                    "dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity");
            boolean merge = false, between = false, weigh = false;
            // Hooks that have applied appear as declared methods of the target class with these
            // names. All three must be present.
            for (Method m : glue.getDeclaredMethods()) {
                merge |= m.getName().contains("walkers$neverMergeAWalker");
                between |= m.getName().contains("walkers$notBetweenWalkerParts");
                weigh |= m.getName().contains("walkers$walkersAreHeaviest");
            }
            boolean hooked = merge && between && weigh;
            TorbeVia.LOGGER.info("[gametest] {}: hook {}", name, hooked ? "in place" : "missing");
            if (hooked) h.succeed();
            else h.fail(name + ": the hook on merging glue did not apply");
        } catch (ClassNotFoundException e) {
            h.fail(name + ": " + e);
        }
    }

    /** Checks that the hook on the physics pipeline's dispose, which forgets walker constraints, has applied. */
    @GameTest(template = "walker_arena", batch = "sceneForget")
    public static void constraintsForgottenWithTheirScene(GameTestHelper h) {
        String name = "scene_forget";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // No mod check here: the pipeline class belongs to a library this code imports directly,
        // so its absence fails the test.
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        try {
            Class<?> pipeline = Class.forName(
                    "dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline");
            boolean hooked = false;
            for (Method m : pipeline.getDeclaredMethods()) {
                hooked |= m.getName().contains("walkers$forget");
            }
            TorbeVia.LOGGER.info("[gametest] {}: dispose hook {}", name, hooked ? "in place" : "missing");
            if (hooked) h.succeed();
            else h.fail(name + ": the hook on the pipeline's dispose did not apply");
        } catch (ClassNotFoundException e) {
            h.fail(name + ": " + e);
        }
    }

    /**
     * A walking spider's body rolls, pitches and twists with its legs without swinging too far,
     * and it keeps walking straight ahead.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "bodySpider")
    public static void spiderBodyMovesWithItsLegs(GameTestHelper h) {
        bodyMotion(h, 188, DemoWalkers.Type.BUILT_SPIDER, true);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "bodyAtat")
    public static void atatBodyMovesWithItsLegs(GameTestHelper h) {
        bodyMotion(h, 189, DemoWalkers.Type.BUILT_ATAT, true);
    }

    /** The giant is not required to lean, only to stay within the limits and walk straight. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "bodyGiant")
    public static void giantBodyMovesWithItsLegs(GameTestHelper h) {
        bodyMotion(h, 190, DemoWalkers.Type.BUILT_GIANT, false);
    }

    private static void bodyMotion(GameTestHelper h, int slot, DemoWalkers.Type type, boolean leans) {
        String name = type.id() + "/body";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        // Largest absolute values seen, in degrees.
        double[] most = new double[4]; // roll, pitch, yaw, tilt
        List<Double> heights = new ArrayList<>();
        double[] start = new double[2];
        int[] tick = new int[1];
        h.startSequence()
                .thenIdle(60)
                .thenExecuteFor(180, () -> {
                    SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = sub;
                    startMotor(level, core);
                    int t = tick[0]++;
                    core.receiveInput(256 | 1, level.getGameTime());
                    // Start position and samples are taken only from tick 40 on, so the speed-up
                    // is not judged.
                    if (t == 40) { start[0] = position(sub).x; start[1] = position(sub).z; }
                    if (t < 40) return; // let it walk up to speed first
                    most[0] = Math.max(most[0], Math.toDegrees(Math.abs(core.motionRoll)));
                    most[1] = Math.max(most[1], Math.toDegrees(Math.abs(core.motionPitch)));
                    most[2] = Math.max(most[2], Math.toDegrees(Math.abs(core.motionYaw)));
                    Vector3d up = sub.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
                    most[3] = Math.max(most[3], Math.toDegrees(Math.acos(Math.min(1, up.y))));
                    heights.add(position(sub).y);
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    if (walker[0] == null) { h.fail(name + ": no walker (" + result + ")"); return; }
                    // Progress is measured along +z (the south facing); drift along x.
                    double along = position(walker[0]).z - start[1];
                    double aside = Math.abs(position(walker[0]).x - start[0]);
                    // Bob is the span around a 21-tick running mean, not the span outright.
                    double bob = 0;
                    // Centred 21-sample window, with 10 samples each side kept in range. A steady
                    // climb or descent is not counted as bob. With fewer than 21 heights, bob
                    // stays 0.
                    for (int i = 10; i + 10 < heights.size(); i++) {
                        double avg = 0;
                        for (int k = i - 10; k <= i + 10; k++) avg += heights.get(k) / 21;
                        bob = Math.max(bob, Math.abs(heights.get(i) - avg));
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: rolled up to {} deg, pitched {}, twisted {}; the hull tilted up to {} deg, rose and fell {}; walked {} blocks, {} aside",
                            name, fmt(most[0]), fmt(most[1]), fmt(most[2]), fmt(most[3]), fmt(bob), fmt(along), fmt(aside));
                    // Limits are roll 9, pitch 7, twist 7 and hull tilt 12 degrees. Drift may be a
                    // quarter of the distance plus one block: 8 blocks ahead allows 3 aside.
                    if (most[0] > 9.0 || most[1] > 7.0 || most[2] > 7.0 || most[3] > 12.0)
                        h.fail(name + ": the body swung too far");
                    else if (leans && most[0] + most[1] + most[2] + most[3] < 1.5)
                        h.fail(name + ": the body hardly moved with its legs");
                    else if (along < 4.0) h.fail(name + ": walked only " + fmt(along) + " blocks");
                    else if (aside > 0.25 * along + 1.0) h.fail(name + ": went " + fmt(aside) + " blocks aside walking ahead");
                    else h.succeed();
                });
    }

    /**
     * A jumping spider's joints give while its legs swing, and at least five of its feet are
     * planted after it lands.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "limbSwing")
    public static void spiderLegsSwingInTheAir(GameTestHelper h) {
        String name = "built_spider/limb_swing";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 191);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        double[] most = new double[1];
        int[] tick = new int[1];
        int[] planted = new int[1];
        h.startSequence()
                .thenIdle(60)
                .thenExecuteFor(200, () -> {
                    SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = sub;
                    startMotor(level, core);
                    int t = tick[0]++;
                    core.receiveInput((t < 35 ? 64 : 0) | 256, level.getGameTime());
                    for (LegRuntime leg : core.legs) {
                        // Legs without wobble data are left out of the swing measure.
                        if (leg.built.wobble == null) continue;
                        for (double g : leg.built.wobble) most[0] = Math.max(most[0], Math.abs(g));
                    }
                    // Overwritten every tick, so the final count is from the last tick, after
                    // landing.
                    planted[0] = (int) core.legs.stream().filter(l -> l.grounded).count();
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: joints gave up to {} deg; {} feet planted after landing ({})",
                            name, fmt(Math.toDegrees(most[0])), planted[0], result);
                    // Wobble is held in radians and converted before the 3-degree check.
                    if (Math.toDegrees(most[0]) < 3.0)
                        h.fail(name + ": the legs hardly swung (" + fmt(Math.toDegrees(most[0])) + " deg)");
                    else if (planted[0] < 5) h.fail(name + ": only " + planted[0] + " feet planted after landing");
                    else h.succeed();
                });
    }

    /** Every old joint becomes a Leg Joint in hinge or swivel mode; the legs keep their swivels and the walker walks. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "legJoint")
    public static void giantOnLegJointsWalks(GameTestHelper helper) {
        final String name = "built_giant_swivel/leg_joint";
        // A non-empty let_it_walk.testFilter property that is not part of the name makes this test
        // pass at once without running.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { helper.succeed(); return; }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 192);
        BlockPos corePos = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT_SWIVEL, pad.getY() + 1);
        int hinges = 0;
        int swivels = 0;
        for (BlockPos at : BlockPos.betweenClosed(pad.offset(-12, 0, -12), pad.offset(12, 30, 12))) {
            BlockState state = level.getBlockState(at);
            // Joints whose isModal() is true are left in place and not counted, so only the other
            // joints are replaced and tallied.
            if (!(state.getBlock() instanceof LegJointBlock joint) || joint.isModal()) continue;
            // The swivel flag is read before setBlock replaces the block, because afterwards the
            // position holds the new Leg Joint.
            boolean swivel = joint.isSwivel();
            level.setBlock(at, ModContent.LEG_JOINT.get().defaultBlockState()
                .setValue(LegJointBlock.FACING, state.getValue(LegJointBlock.FACING)), 3);
            if (level.getBlockEntity(at) instanceof LegJointBlockEntity be)
                be.setJointMode(swivel ? JointMode.SWIVEL : JointMode.HINGE);
            if (swivel) swivels++;
            else hinges++;
        }
        String result = BuiltLegAssembler.assemble(level, corePos).getString();
        // The counters are copied into locals that are never reassigned, because the lambdas
        // cannot capture variables that change in the loop.
        int hingeCount = hinges, swivelCount = swivels;

        // Single-element arrays act as mutable holders that the sequence lambdas can write to
        // across ticks.
        SubLevel[] walker = new SubLevel[1];
        double[] start = new double[1];
        int[] tick = new int[1], legSwivels = new int[1];
        helper.startSequence()
            .thenIdle(60)
            .thenExecuteFor(160, () -> {
                // Until a walker is found, every tick searches around the pad; once found, the
                // cached sub-level is used.
                SubLevel sub = walker[0] != null ? walker[0] : find(helper, pad);
                WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                // This returns before the tick counter advances, so tick 0 is the first tick on
                // which a walker with legs is found. The start position and joint counts are taken
                // on that tick.
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                startMotor(level, core);
                int t = tick[0]++;
                if (t == 0) {
                    start[0] = position(sub).z;
                    for (LegRuntime leg : core.legs)
                        for (BuiltLeg.Joint j : leg.built.joints)
                            if (j.swivel) legSwivels[0]++;
                }
                core.receiveInput(257, level.getGameTime());
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                double moved = walker[0] == null ? 0 : position(walker[0]).z - start[0];
                TorbeVia.LOGGER.info("[gametest] {}: {} hinges and {} swivels made Leg Joints; the legs have {} swivels; walked {} blocks ({})",
                    name, hingeCount, swivelCount, legSwivels[0], fmt(moved), result);
                // The checks run in order, so only the first failing condition is reported.
                if (hingeCount + swivelCount == 0) helper.fail(name + ": no joints to replace");
                else if (legSwivels[0] != swivelCount)
                    helper.fail(name + ": the legs have " + legSwivels[0] + " swivels, " + swivelCount + " were set");
                else if (moved < 6) helper.fail(name + ": walked only " + fmt(moved) + " blocks (" + result + ")");
                else helper.succeed();
            });
    }

    /**
     * The top joint of each column in BOTH mode becomes a hinge and a swivel; the walker walks and turns,
     * and a limb pose set on the first leg takes.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "legJointBoth")
    public static void giantOnDoubleJointsWalksAndTurns(GameTestHelper helper) {
        final String name = "built_giant/leg_joint_both";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { helper.succeed(); return; }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 193);
        BlockPos corePos = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT, pad.getY() + 1);
        // The highest joint of each column becomes BOTH, the rest hinges
        Map<Integer, BlockPos> hips = new HashMap<>();
        List<BlockPos> all = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(pad.offset(-12, 0, -12), pad.offset(12, 30, 12))) {
            BlockState st = level.getBlockState(p);
            if (!(st.getBlock() instanceof LegJointBlock)) continue;
            // BlockPos.betweenClosed reuses one mutable position, so it is copied before it is
            // stored in the list and the map.
            BlockPos at = p.immutable();
            all.add(at);
            // The key x * 31 + z names a column, and a tie keeps the entry already stored. Two
            // columns collide only when their z values differ by a multiple of 31, and the scan
            // spans just 25 blocks in z, so each column keeps its own highest joint.
            hips.merge(at.getX() * 31 + at.getZ(), at, (x, y) -> x.getY() >= y.getY() ? x : y);
        }
        // A second pass is needed because a column's highest joint is known only after the whole
        // scan. It also keeps the world from changing while the scan is still running.
        for (BlockPos at : all) {
            BlockState st = level.getBlockState(at);
            level.setBlock(at, ModContent.LEG_JOINT.get().defaultBlockState()
                    .setValue(LegJointBlock.FACING, st.getValue(LegJointBlock.FACING)), 3);
            if (level.getBlockEntity(at) instanceof LegJointBlockEntity be)
                be.setJointMode(hips.containsValue(at) ? JointMode.BOTH : JointMode.HINGE);
        }
        String result = BuiltLegAssembler.assemble(level, corePos).getString();

        SubLevel[] walker = new SubLevel[1];
        double[] start = new double[2];
        int[] tick = new int[1], counts = new int[3]; // joints, swivels, bodies
        String[] posed = {""};
        helper.startSequence()
            .thenIdle(60)
            // walk forward, then keep walking while turning
            .thenExecuteFor(200, () -> {
                SubLevel sub = walker[0] != null ? walker[0] : find(helper, pad);
                WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                startMotor(level, core);
                int t = tick[0]++;
                if (t == 0) {
                    start[0] = position(sub).z;
                    Vector3d vf = sub.logicalPose().orientation().transform(new Vector3d(1, 0, 0));
                    // This is the heading of the walker's local +X axis in the XZ plane, with z
                    // negated. The same formula is used again at the end, so only the difference
                    // between the two matters.
                    start[1] = Math.atan2(-vf.z, vf.x);
                    for (LegRuntime leg : core.legs) {
                        counts[0] += leg.built.joints.size();
                        counts[2] += leg.built.bodies().size();
                        for (BuiltLeg.Joint j : leg.built.joints) if (j.swivel) counts[1]++;
                    }
                }
                // For the first 120 ticks this sends 1 | 0x100 = 257, the same input the other
                // tests send every tick. From tick 120 on it sends 4 | 0x100 = 260.
                int buttons = (t < 120 ? 1 : 4) | 0x100;
                core.receiveInput(buttons, level.getGameTime());
            })
            .thenExecute(() -> {
                WalkerCoreBlockEntity core = walker[0] == null ? null : core(level, walker[0]);
                // With no walker this step does nothing; the last step reports the failure.
                if (core == null || core.legs.isEmpty()) return;
                // Pose the first leg: joints sharing a body 25 degrees, the others 15
                BuiltLeg b = core.legs.get(0).built;
                List<Integer> pose = new ArrayList<>();
                for (int i = 0; i < b.joints.size(); i++) pose.add(b.sharesBody(i) ? 25 : 15);
                posed[0] = LimbPosePayload.apply(core, 0, pose) ? pose.toString() : "nothing changed";
            })
            .thenIdle(20)
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                if (walker[0] == null) { helper.fail(name + ": no walker (" + result + ")"); return; }
                WalkerCoreBlockEntity core = core(level, walker[0]);
                StringBuilder rest = new StringBuilder();
                boolean asPosed = core != null && !core.legs.isEmpty();
                if (asPosed) {
                    BuiltLeg b = core.legs.get(0).built;
                    for (int i = 0; i < b.restOffsets.length; i++) {
                        long deg = Math.round(Math.toDegrees(b.restOffsets[i]));
                        rest.append(deg).append(' ');
                        // The rest offsets are in radians and are rounded to whole degrees. Every
                        // one must match the 25 or 15 that the pose sent for that joint.
                        asPosed &= deg == (b.sharesBody(i) ? 25 : 15);
                    }
                }
                TorbeVia.LOGGER.info("[gametest] {}: posed {}, the limb rests at {}", name, posed[0], rest);
                if (!asPosed) {
                    helper.fail(name + ": the Limb Positioner's pose did not take: " + rest);
                    return;
                }
                double moved = position(walker[0]).z - start[0];
                Vector3d vf = walker[0].logicalPose().orientation().transform(new Vector3d(1, 0, 0));
                // Mth.wrapDegrees keeps the difference within -180 to 180, so crossing the seam
                // still counts as a small turn. For example, a start of 170 and a current -175
                // give a raw -345, which wraps to 15.
                double turned = Math.abs(Mth.wrapDegrees(Math.toDegrees(Math.atan2(-vf.z, vf.x) - start[1])));
                TorbeVia.LOGGER.info("[gametest] {}: {} joints ({} swivels) on {} bodies; walked {} blocks, turned {} deg ({})",
                    name, counts[0], counts[1], counts[2], fmt(moved), fmt(turned), result);
                // Each BOTH joint splits into a hinge and a swivel. If every hinge stands for one
                // body, the joint total equals bodies plus swivels, and any other count means a
                // doubled joint did not split.
                if (counts[1] < 2 || counts[0] != counts[2] + counts[1])
                    helper.fail(name + ": the doubled joints did not become a hinge and a swivel each");
                else if (moved < 6) helper.fail(name + ": walked only " + fmt(moved) + " blocks");
                else if (turned < 10) helper.fail(name + ": turned only " + fmt(turned) + " degrees");
                else helper.succeed();
            });
    }

    /**
     * A Connector Block in place of the core, wired to every leg joint by cord, steers the walker;
     * with one leg unwired it still keeps its legs and steers.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "cord")
    public static void connectorCoreWalksOnWiredLegs(GameTestHelper helper) {
        final String name = "cord/connector_core";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { helper.succeed(); return; }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 197);
        BlockPos corePos = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT, pad.getY() + 1);
        // the core becomes a Connector Block with an allay vessel above it
        level.setBlock(corePos, ModContent.CONNECTOR_BLOCK.get().defaultBlockState()
            .setValue(SimpleFacingBlock.FACING, level.getBlockState(corePos).getValue(SimpleFacingBlock.FACING)), 3);
        StandaloneWalkers.allayVessel(level, corePos.above(), Direction.SOUTH, corePos);
        // Every joint becomes a Leg Joint, grouped by its side of the core
        List<BlockPos> left = new ArrayList<>(), right = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(pad.offset(-12, 0, -12), pad.offset(12, 30, 12))) {
            BlockState st = level.getBlockState(p);
            if (!(st.getBlock() instanceof LegJointBlock old)) continue;
            BlockPos at = p.immutable();
            boolean swivel = old.isSwivel();
            level.setBlock(at, ModContent.LEG_JOINT.get().defaultBlockState()
                .setValue(LegJointBlock.FACING, st.getValue(LegJointBlock.FACING)), 3);
            if (level.getBlockEntity(at) instanceof LegJointBlockEntity be)
                be.setJointMode(swivel ? JointMode.SWIVEL : JointMode.HINGE);
            (at.getX() < corePos.getX() ? left : right).add(at);
        }
        // Hip-first
        Comparator<BlockPos> hipFirst = Comparator.<BlockPos>comparingInt(q -> -q.getY()).thenComparingDouble(q -> q.distSqr(corePos));
        left.sort(hipFirst);
        right.sort(hipFirst);
        // Both sides must have joints, otherwise one hub port would have nothing to feed.
        if (!(level.getBlockEntity(corePos) instanceof ConnectorBlockEntity hub) || left.isEmpty() || right.isEmpty()) {
            helper.fail(name + ": no Connector Block or no legs");
            return;
        }
        // Each leg hangs off its own hub port, chained hip to foot
        String[] wiring = {""};
        int port = 0;
        for (List<BlockPos> leg : List.of(left, right)) {
            BlockEntity from = hub;
            // The left leg gets hub port 0 and the right leg gets port 1.
            int out = port++;
            for (BlockPos j : leg) {
                BlockEntity to = level.getBlockEntity(j);
                // A refusal is recorded but the connect call is still made, and the test fails
                // before assembly if anything was recorded.
                if (!CordLinks.canConnect(from, out, to, 0)) wiring[0] += " refused " + j.toShortString();
                CordLinks.connect(from, out, to, 0);
                from = to;
                out = 1; // each joint passes the cord on from its port 1
            }
        }
        // Two joints with no feed must not connect
        if (CordLinks.canConnect(new LegJointBlockEntity(BlockPos.ZERO, ModContent.LEG_JOINT.get().defaultBlockState()), 0,
                new LegJointBlockEntity(BlockPos.ZERO, ModContent.LEG_JOINT.get().defaultBlockState()), 0))
            wiring[0] += " two unfed joints joined";
        if (!wiring[0].isEmpty()) { helper.fail(name + ": wiring:" + wiring[0]); return; }
        String result = BuiltLegAssembler.assemble(level, corePos).getString();

        SubLevel[] walker = new SubLevel[1];
        double[] start = new double[1];
        int[] tick = new int[1], joints = new int[2];
        boolean[] steeredBefore = new boolean[1];
        int[] legsBefore = new int[1];
        int wiredJoints = left.size() + right.size();
        helper.startSequence()
            .thenIdle(40)
            .thenExecuteFor(160, () -> {
                SubLevel sub = walker[0] != null ? walker[0] : find(helper, pad);
                WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                int t = tick[0]++;
                if (t == 0) {
                    start[0] = position(sub).z;
                    for (LegRuntime leg : core.legs) joints[0] += leg.built.joints.size();
                }
                hubOf(core).receiveInput(257, level.getGameTime());
            })
            // Unwire one leg from the hub
            .thenExecute(() -> {
                WalkerCoreBlockEntity core = walker[0] == null ? null : core(level, walker[0]);
                // The hub must be a Connector Block entity other than the core itself, or the test
                // fails here.
                if (core != null && hubOf(core) instanceof ConnectorBlockEntity connector && connector != core) {
                    // These values are read before the cut so the final step can compare the leg
                    // count and steering from before and after.
                    steeredBefore[0] = connector.steered() == core; // before the cut
                    legsBefore[0] = core.legs.size();
                    // Port 1 is the hub port the second, right-hand list was wired from, since the
                    // port counter gave 0 to the left leg and 1 to the right.
                    CordLinks.cut(connector, 1);
                    return;
                }
                forceChunks(level, pad, false);
                helper.fail(name + ": no allay's walker with a Connector Block (" + result + ")");
            })
            .thenIdle(40)
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                WalkerCoreBlockEntity core = core(level, walker[0]);
                double moved = position(walker[0]).z - start[0];
                int after = 0;
                if (core != null) for (LegRuntime leg : core.legs) after += leg.built.joints.size();
                boolean steeredAfter = core != null && hubOf(core) instanceof ConnectorBlockEntity h && h.steered() == core;
                TorbeVia.LOGGER.info("[gametest] {}: {} wired joints, {} in its legs; walked {} blocks steered from it ({}); one leg unwired: {} legs, {} joints, steered {} ({})",
                    name, wiredJoints, joints[0], fmt(moved), steeredBefore[0],
                    core == null ? 0 : core.legs.size(), after, steeredAfter, result);
                // The legs must hold at least every joint the cord reached.
                if (joints[0] < wiredJoints)
                    helper.fail(name + ": the legs have " + joints[0] + " joints, " + wiredJoints + " are wired");
                else if (!steeredBefore[0])
                    helper.fail(name + ": every joint wired, the Connector Block did not steer it");
                else if (moved < 5)
                    helper.fail(name + ": walked only " + fmt(moved) + " blocks");
                else if (core == null || core.legs.size() != legsBefore[0] || after != joints[0])
                    helper.fail(name + ": a leg unwired, it has " + after + " joints in its legs");
                else if (!steeredAfter)
                    helper.fail(name + ": a leg unwired, the Connector Block no longer steers it (its vessel's Big Cord still in)");
                else helper.succeed();
                });
            }

    /** Anchor port offsets stay on their block, a cord keeps its way over an anchor, and pulling the cord out clears it. */
    @GameTest(template = "walker_arena", timeoutTicks = 100, batch = "cordAnchor")
    public static void cordRunsOverAnAnchor(GameTestHelper helper) {
        final String name = "cord/anchor";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { helper.succeed(); return; }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 199);
        // port offsets round-trip and stay inside their block
        StringBuilder wrong = new StringBuilder();
        for (Direction face : Direction.values()) {
            // An offset turned into block space comes back the same
            Vec3 rest = CordAnchorBlockEntity.REST;
            Vec3 want = CordAnchorBlockEntity.toBlock(face, 2, -1, 0, new Vec3(rest.x, rest.y, 0));
            int[] uv = CordAnchorBlockEntity.offsetFor(face, 0, want);
            // With spin 0, turning offset (2, -1) into block space and back must give (2, -1)
            // again on every face.
            if (uv[0] != 2 || uv[1] != -1) wrong.append(' ').append(face).append(Arrays.toString(uv));
            // No swung corner peeks out of the block
            for (int spin = 0; spin < 4; spin++) {
                // the offset for a point far off the block
                int[] far = CordAnchorBlockEntity.offsetFor(face, spin,
                        CordAnchorBlockEntity.toBlock(face, 12, -12, 0, new Vec3(8, 8, 0)));
                AABB b = CordAnchorBlockEntity.bounds(face, far[0], far[1], spin);
                if (b.minX < -1e-6 || b.minY < -1e-6 || b.minZ < -1e-6
                        || b.maxX > 1 + 1e-6 || b.maxY > 1 + 1e-6 || b.maxZ > 1 + 1e-6)
                    wrong.append(' ').append(face).append('/').append(spin).append(" off its block");
            }
        }
        // A hub and a joint wired over an anchor
        BlockPos hubAt = pad.above(), jointAt = pad.offset(4, 1, 0), anchorAt = pad.offset(2, 3, 0);
        level.setBlock(hubAt, ModContent.CONNECTOR_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(jointAt, ModContent.LEG_JOINT.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(anchorAt, ModContent.CORD_ANCHOR.get().defaultBlockState().setValue(CordAnchorBlock.FACING,
                Direction.UP), 3);
        if (!(level.getBlockEntity(hubAt) instanceof ConnectorBlockEntity hub)
                || !(level.getBlockEntity(jointAt) instanceof LegJointBlockEntity joint)
                || !(level.getBlockEntity(anchorAt) instanceof CordAnchorBlockEntity anchor)) {
            helper.fail(name + ": no block entities");
            return;
        }
        anchor.place(2, -1, 1);
        helper.startSequence().thenIdle(2).thenExecute(() -> {
            CordLinks.connect(hub, 2, joint, 1, List.of(anchor.id()));
            // Both ends of the cord must record the same single anchor id as their path.
            boolean paths = hub.path(2).equals(List.of(anchor.id())) && joint.path(1).equals(List.of(anchor.id()));
            boolean found = CordLinks.anchor(level, anchor.id()) == anchor;
            // cutting the cord takes its way with it
            CordLinks.cut(joint, 1);
            // The cut is made from the joint's end, yet the hub's side must lose its cord and path
            // as well.
            boolean cleared = hub.cord(2) == null && hub.path(2).isEmpty() && joint.path(1).isEmpty();
            TorbeVia.LOGGER.info("[gametest] {}: offsets{}; paths {}, anchor found {}, cleared {}",
                name, wrong.length() == 0 ? " right" : wrong, paths, found, cleared);
            if (wrong.length() > 0) helper.fail(name + ": offsets wrong:" + wrong);
            else if (!paths || !found) helper.fail(name + ": the cord's way over the anchor was not kept");
            else if (!cleared) helper.fail(name + ": pulling the cord out left its way behind");
            else helper.succeed();
        });
    }

    /** A redstone block on the connector block's facing side drives the corded giant; removing it stops it. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "cord")
    public static void redstoneSteersAConnectorWalker(final GameTestHelper h) {
        final String name = "cord/redstone";
        // With the property unset or empty every test runs; otherwise a test whose name lacks the
        // filter passes at once.
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, 201);
        // The giant with its cord wired before it is assembled.
        final StringBuilder problem = new StringBuilder();
        final BlockPos corePos = wiredConnectorGiant(level, pad, problem);
        if (corePos == null) {
            h.fail(name + ": " + problem);
            return;
        }
        final Direction facing = level.getBlockState(corePos).getValue(SimpleFacingBlock.FACING);
        // The signal: a redstone block on the connector block's facing side.
        level.setBlock(corePos.relative(facing), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        final String result = BuiltLegAssembler.assemble(level, corePos).getString();
        // One-element arrays, as the tick lambdas cannot assign captured locals.
        final SubLevel[] walker = new SubLevel[1];
        final double[] at = new double[3];
        final int[] tick = new int[1];
        final int[] gear = new int[1];
        h.startSequence().thenIdle(40).thenExecuteFor(200, () -> {
            final SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
            final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            // Until the core and its legs exist the tick counter does not advance, so t counts
            // from the first ready tick.
            if (core == null || core.legs.isEmpty()) return;
            walker[0] = sub;
            final int t = tick[0]++;

            if (t == 0) {
                at[0] = position(sub).z;
            }
            // Gear is stored from zero and reported plus one; a redstone block gives a signal of
            // 15, which must reach stored gear 2.
            gear[0] = Math.max(gear[0], core.gear);
            if (t == 130) {
                at[1] = position(sub).z;
                // Remove the signal.
                final WalkerCoreBlockEntity hub = hubOf(core);
                final Direction f = hub.getBlockState().getValue(SimpleFacingBlock.FACING);
                level.setBlock(hub.getBlockPos().relative(f), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }).thenExecute(() -> {
            // The chunks are released before any verdict, on every path.
            forceChunks(level, pad, false);
            if (walker[0] == null) {
                h.fail(name + ": no walker (" + result + ")");
                return;
            }
            at[2] = position(walker[0]).z;
            // Signed along z, which grows to the south the giant was placed facing; a walk
            // backwards counts as negative.
            final double walked = at[1] - at[0];
            final double after = Math.abs(at[2] - at[1]);
            TorbeVia.LOGGER.info(
                "[gametest] {}: walked {} blocks on the signal (gear {}),"
                    + " {} after it went ({})", name, fmt(walked), gear[0] + 1, fmt(after), result);
            if (walked < 5) {
                h.fail(name + ": walked only " + fmt(walked) + " blocks on the signal");
            } else if (gear[0] != 2) {
                h.fail(name + ": a signal of 15 drove it in gear " + (gear[0] + 1));
            } else if (after > Math.max(3, walked * 0.25)) {
                h.fail(name + ": walked on " + fmt(after) + " blocks with no signal");
            } else h.succeed();
        });
    }

    /** Places a built giant with a Connector Block as its core and cords its leg joints from it, one chain per side. Returns the core position, or {@code null} with the problem appended. */
    @Nullable
    private static BlockPos wiredConnectorGiant(final ServerLevel level, final BlockPos pad, final StringBuilder problem) {
        final BlockPos corePos = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT, pad.getY() + 1);
        level.setBlock(corePos, ModContent.CONNECTOR_BLOCK.get().defaultBlockState()
            .setValue(SimpleFacingBlock.FACING, level.getBlockState(corePos).getValue(SimpleFacingBlock.FACING)), 3);
        StandaloneWalkers.allayVessel(level, corePos.above(), Direction.SOUTH, corePos);
        // The leg joints left and right of the core, each replaced by a fresh Leg Joint block.
        final List<BlockPos> left = new ArrayList<>();
        final List<BlockPos> right = new ArrayList<>();
        for (final BlockPos p : BlockPos.betweenClosed(pad.offset(-12, 0, -12), pad.offset(12, 30, 12))) {
            final BlockState st = level.getBlockState(p);
            if (!(st.getBlock() instanceof LegJointBlock)) continue;
            // Keep the joint's facing and its swivel or hinge mode.
            final BlockPos at = p.immutable();
            // Read before setBlock, which replaces the block this comes from.
            final boolean swivel = ((LegJointBlock) st.getBlock()).isSwivel();
            level.setBlock(at, ModContent.LEG_JOINT.get().defaultBlockState()
                .setValue(LegJointBlock.FACING, st.getValue(LegJointBlock.FACING)), 3);
            if (level.getBlockEntity(at) instanceof LegJointBlockEntity be) {
                be.setJointMode(swivel ? JointMode.SWIVEL : JointMode.HINGE);
            }
            (at.getX() < corePos.getX() ? left : right).add(at);
        }
        // Highest joint first, then the nearest to the core, so each chain runs from the top down.
        final Comparator<BlockPos> down = Comparator.<BlockPos>comparingInt(q -> -q.getY())
            .thenComparingDouble(q -> q.distSqr(corePos));
        left.sort(down);
        right.sort(down);
        if (!(level.getBlockEntity(corePos) instanceof ConnectorBlockEntity hub) || left.isEmpty() || right.isEmpty()) {
            problem.append("no Connector Block or no legs");
            return null;
        }
        // Each side chains from its own hub port, top joint first.
        int port = 0;
        // Left takes hub port 0 and right port 1; each joint takes the cord on its input 0 and
        // passes it on from its output 1.
        for (final List<BlockPos> leg : List.of(left, right)) {
            BlockEntity from = hub;
            int out = port++;
            for (final BlockPos j : leg) {
                final BlockEntity to = level.getBlockEntity(j);
                CordLinks.connect(from, out, to, 0);
                from = to;
                out = 1;
            }
        }
        return corePos;
    }

    /** Raising a built giant's shoulder rest offset by 40 turns the shoulder by 40 degrees. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "armPose")
    public static void giantArmTakesItsRestAngle(final GameTestHelper h) {
        final String name = "built_giant/arm_pose";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, 172);
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
            DemoWalkers.Type.BUILT_GIANT, pad.getY() + 1).getString();
        final SubLevel[] walker = new SubLevel[1];
        // The shoulder angle before and after the rest offset is raised.
        final double[] angle = { Double.NaN, Double.NaN };
        final int[] shoulder = { -1 };
        final int[] tick = new int[1];
        h.startSequence().thenIdle(80).thenExecuteFor(200, () -> {
            final SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
            final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null || core.legs.isEmpty()) return;
            walker[0] = sub;
            final int t = tick[0]++;

            startMotor(level, core);
            core.receiveInput(256, level.getGameTime());
            final LegRuntime arm = WalkerLimbs.limb(core, 1);
            if (arm == null || !arm.arm || arm.armBase == null) return;
            // The shoulder is found once; that tick returns at once, so the turn is measured on
            // later ticks.
            if (shoulder[0] < 0) {
                // Find the shoulder joint, and ask for a 40 degree turn.
                final BlockPos at = BlockPos.containing(arm.built.joints.get(arm.shoulder).parentPlot);
                final BlockEntity found = level.getBlockEntity(at);
                if (found instanceof LegJointBlockEntity j && j.inArm()) {
                    // Angles are in radians and turned to degrees at the end.
                    angle[0] = arm.built.angles[arm.shoulder];
                    j.setRestOffset(j.restOffset() + 40);
                    BuiltLegAssembler.markEdited();
                    shoulder[0] = arm.shoulder;
                }
                return;
            }
            // Overwritten each tick after 150, so the last tick's angle is kept.
            if (t > 150) {   // read once the arm has had time to settle
                angle[1] = arm.built.angles[shoulder[0]];
            }
        }).thenExecute(() -> {
            forceChunks(level, pad, false);
            // NaN if either angle was never read, which fails the check below.
            final double turned = Math.toDegrees(angle[1] - angle[0]);
            TorbeVia.LOGGER.info("[gametest] {}: shoulder {} turned {} deg for a 40 deg rest angle",
                name, shoulder[0], fmt(turned));
            if (shoulder[0] < 0) {
                h.fail(name + ": no arm shoulder to turn (" + result + ")");
                return;
            }
            // Either sign passes; the size must lie between 35 and 45 degrees.
            if (Double.isNaN(turned) || Math.abs(Math.abs(turned) - 40) > 5) {
                h.fail(name + ": the shoulder turned " + fmt(turned) + " degrees for a 40 degree rest angle");
            }
            h.succeed();
        });
    }

    /** A built spider stands and walks with a body held on a bearing beside its hull. */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "bearingOnHull")
    public static void spiderWalksWithABodyOnABearing(final GameTestHelper h) {
        attached(h, 116, false);
    }

    /** A built spider is not lifted, tipped or pushed by a body welded half a block off. */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "weldOffset")
    public static void spiderIsNotPushedByAnOffsetWeld(final GameTestHelper h) {
        attached(h, 117, true);
    }

    private static void attached(final GameTestHelper h, final int slot, final boolean weld) {
        final String name = "built_spider/" + (weld ? "weld_offset" : "bearing");
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, slot);
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
            DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        final SubLevel[] load = new SubLevel[1];
        final SubLevel[] walker = new SubLevel[1];
        // start: the hull at ticks 20 and 60; seen: standing height, rise, tilt in degrees, slide while standing.
        final Vec3[] start = new Vec3[2];
        final double[] seen = new double[5];
        final int[] tick = new int[1];
        h.startSequence().thenIdle(80).thenExecuteFor(240, () -> {
            final SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
            final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null || core.legs.isEmpty()) return;
            walker[0] = sub;
            final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            final int t = tick[0]++;

            startMotor(level, core);
            // The input changes at tick 60, the same tick the walked distance is measured from.
            core.receiveInput(t >= 60 ? 257 : 256, level.getGameTime());
            if (t == 0) {
                seen[0] = position(sub).y - pad.getY();
                // A 3x3x3 plank body beside the hull, assembled as its own sub-level.
                final Vector3d hp = sub.logicalPose().position();
                // The cube sits 4 blocks along x from the hull, 2 down and 1 back; its bounding
                // box is inclusive, hence + 2.
                final BlockPos base = BlockPos.containing(hp.x() + 4, hp.y() - 2, hp.z() - 1);
                final List<BlockPos> blocks = new ArrayList<>();
                for (int x = 0; x < 3; x++)
                    for (int y = 0; y < 3; y++)
                        for (int z = 0; z < 3; z++) {
                            level.setBlock(base.offset(x, y, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
                            blocks.add(base.offset(x, y, z));
                        }
                final ServerSubLevel body = SubLevelAssemblyHelper
                    .assembleBlocks(level, base, blocks,
                        new BoundingBox3i(base.getX(), base.getY(), base.getZ(),
                            base.getX() + 2, base.getY() + 2, base.getZ() + 2));
                // The anchor on the body's near face, in both frames.
                final Vector3d anchor = new Vector3d(base.getX(), base.getY() + 1.5, base.getZ() + 1.5);
                // World anchor into each sub-level's local frame; a copy is passed so anchor stays
                // in world space for the second call.
                final Vector3d onHull = sub.logicalPose().transformPositionInverse(
                    new Vector3d(anchor), new Vector3d());
                final Vector3d onBody = body.logicalPose().transformPositionInverse(
                    new Vector3d(anchor), new Vector3d());
                final PhysicsPipeline pipeline =
                    container.physicsSystem().getPipeline();
                if (weld) {
                    // Weld with the body's anchor half a block off.
                    onBody.x -= 0.5;
                    // The relative rotation hull-inverse times body locks the two at the angle
                    // they hold now.
                    pipeline.addConstraint((ServerSubLevel) sub, body, new FixedConstraintConfiguration(
                        onHull, onBody, new Quaterniond(sub.logicalPose().orientation())
                            .conjugate().mul(body.logicalPose().orientation())));
                } else {
                    // The world x axis in each sub-level's own frame, so the bearing turns both
                    // about the same world line.
                    final Vector3d axis = sub.logicalPose().orientation()
                        .transformInverse(new Vector3d(1, 0, 0), new Vector3d());
                    final Vector3d bodyAxis = body.logicalPose().orientation()
                        .transformInverse(new Vector3d(1, 0, 0), new Vector3d());
                    final RotaryConstraintHandle bearing =
                        (RotaryConstraintHandle) pipeline.addConstraint((ServerSubLevel) sub, body,
                            new RotaryConstraintConfiguration(
                            onHull, onBody, axis, bodyAxis));
                    // Contacts at the bearing are off so the body and hull touching there does not
                    // push them apart.
                    if (bearing != null) bearing.setContactsEnabled(false);
                }
                load[0] = body;
                return;
            }
            if (load[0] == null) return;

            if (t == 20) {
                start[0] = position(sub);
            }
            // Slide is measured from tick 20 to 59, before the input changes, so any motion here
            // is the body's push.
            if (t == 59) {
                seen[3] = position(sub).subtract(start[0]).horizontalDistance();
            }
            if (t == 60) {
                start[1] = position(sub);
            }
            // Rise is the height above the standing height read at tick 0, kept at its largest.
            seen[1] = Math.max(seen[1], position(sub).y - pad.getY() - seen[0]);
            final Vector3d up = sub.logicalPose().orientation()
                .transform(new Vector3d(0, 1, 0));
            if (t > 20) seen[2] = Math.max(seen[2],
                Math.toDegrees(Math.acos(Math.min(1, up.y))));
        }).thenExecute(() -> {
            forceChunks(level, pad, false);
            final SubLevel sub = walker[0];
            final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null || load[0] == null || start[1] == null) {
                h.fail(name + ": no walker or no load (" + result + "; walker " + (sub != null)
                    + ", core " + (core != null) + ", load " + (load[0] != null) + ")");
                return;
            }
            final double moved = position(sub).subtract(start[1]).horizontalDistance();
            TorbeVia.LOGGER.info("[gametest] {}: stood {} high, rose {} more,"
                    + " tipped up to {} deg, slid {} standing, walked {} blocks",
                name, fmt(seen[0]), fmt(seen[1]), fmt(seen[2]), fmt(seen[3]), fmt(moved));
            if (seen[1] > 1.0) h.fail(name + ": the hull rose " + fmt(seen[1]) + " blocks with the body on");
            if (seen[2] > 10) h.fail(name + ": the body tipped the hull " + fmt(seen[2]) + " degrees");
            if (seen[3] > 0.2) h.fail(name + ": the body pushed the standing walker " + fmt(seen[3]) + " blocks");
            if (moved < 3) h.fail(name + ": walked only " + fmt(moved) + " blocks with the body on");
            h.succeed();
        });
    }

    /** Raises one limb by hand while the walker stands, sweeps it round, then lets it go and checks it plants again. */
    private static void limbByHand(final GameTestHelper h, final int slot, final DemoWalkers.Type type, final int key) {
        final String name = type.id() + "/limb";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, slot);
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();
        // The limb end's height at the start, while held and after it is let go; how far ahead it went while held.
        final double[] y = new double[3];
        final double[] ahead = new double[2];
        final boolean[] down = new boolean[2];
        final int[] tick = new int[1];
        // The largest change of motion and the largest motion in a tick, as fractions of the limb's reach.
        final double[] jerk = new double[2];
        final Vec3[] last = new Vec3[2];
        h.startSequence().thenIdle(80).thenExecuteFor(160, () -> {
            // Looked up every tick rather than kept.
            final SubLevel sub = find(h, pad);
            final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null) return;
            final LegRuntime limb = WalkerLimbs.limb(core, key);
            if (limb == null || limb.actualFoot == null) return;
            final int t = tick[0]++;

            // Height above the pad's top face.
            final double at = limb.actualFoot.y - (pad.getY() + 1);
            if (t == 0) {
                y[0] = at;
                ahead[0] = limb.actualFoot.z;
            }
            if (t == 39) {
                ahead[1] = limb.actualFoot.z - ahead[0];
            }
            startMotor(level, core);
            core.receiveInput(256, level.getGameTime());
            // Raise and push the limb forward, then sweep it round from tick 40.
            double up = Math.min(t, 30) * 2;
            double fwd = Math.min(t, 30);
            if (t >= 40) {
                // One full sweep every 40 ticks; at tick 50 the phase is pi/2, so up is 210 and
                // fwd is 30 + 150 sin(pi) = 30.
                final double phase = (t - 40) / 40.0 * 2.0 * Math.PI;
                up = 60.0 + 150.0 * Math.sin(phase);
                fwd = 30.0 + 150.0 * Math.sin(2.0 * phase);
            }
            // Only the low 14 bits of each value are sent, so a negative angle wraps; up reaches
            // -90 at tick 70, sent as 16294. From tick 80 limb 0 is sent, which lets the held limb
            // go.
            core.receiveLimb(t < 80 ? key : 0, (int) Math.round(up) & 0x3fff, (int) Math.round(fwd) & 0x3fff);
            final Vec3 moved = last[0] == null ? null : limb.actualFoot.subtract(last[0]);
            // Measured from tick 43, past the change from holding to sweeping at tick 40, until
            // the limb is let go at 80. The change of the per-tick step is divided by the reach so
            // one limit fits every walker size.
            if (t > 42 && t < 80 && moved != null && last[1] != null) {
                jerk[0] = Math.max(jerk[0], moved.subtract(last[1]).length() / limb.built.chain.reach());
                jerk[1] = Math.max(jerk[1], moved.length() / limb.built.chain.reach());
            }
            last[0] = limb.actualFoot;
            last[1] = moved;
            if (t == 39) {
                y[1] = at;
                // Every walking leg but the held one must be in stance, or all of them when the
                // held limb is an arm, and the hull must still be over 2 blocks up.
                down[0] = core.stanceCount >= core.walking().size() - (limb.arm ? 0 : 1)
                    && position(sub).y - pad.getY() > 2.0;
            }
            if (t == 159) {
                y[2] = at;
                // An arm counts as planted, since it has no ground to find.
                down[1] = limb.arm || limb.grounded;
            }
        }).thenExecute(() -> {
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] {}: limb {} end at {} blocks, held up {} (the rest stood: {}),"
                    + " let go {} (planted again: {})",
                name, key, fmt(y[0]), fmt(y[1]), down[0], fmt(y[2]), down[1]);
            // The counter only moves once a walker and its limb were found.
            if (tick[0] == 0) h.fail(name + ": no walker (" + result + ")");
            if (y[1] - y[0] < 2.0) h.fail(name + ": the limb rose only " + fmt(y[1] - y[0]) + " blocks while held");
            if (!down[0]) h.fail(name + ": the walker did not stand on its other legs while one was held");
            if (y[2] - y[0] > 1.0) h.fail(name + ": the limb did not come back down (" + fmt(y[2] - y[0]) + " blocks up)");
            if (!down[1]) h.fail(name + ": the leg did not plant again");
            TorbeVia.LOGGER.info("[gametest] {}: held, its end went {} blocks ahead; swept round, its motion"
                    + " changed by at most {} of its reach a tick (fastest {})",
                name, fmt(ahead[1]), fmt(jerk[0]), fmt(jerk[1]));
            if (jerk[0] > 0.08) {
                h.fail(name + ": the limb jerked (its motion changed by " + fmt(jerk[0])
                    + " of its reach in a tick) while moved by hand");
            }
            // The giant's raised arm must have gone at least half a block south, forward, while
            // held.
            if (type == DemoWalkers.Type.BUILT_GIANT && ahead[1] < 0.5) {
                h.fail(name + ": the raised arm went back (" + fmt(ahead[1]) + " blocks), not forward");
            }
            h.succeed();
        });
    }

    /** Four jet mounts in a row join as a LEFT, MIDDLE, RIGHT group followed by a SINGLE. */
    @GameTest(template = "walker_arena", timeoutTicks = 40, batch = "jetMountRow")
    public static void jetMountsJoinInThrees(GameTestHelper h) {
        // Skipped unless no test filter is set or the filter matches this test.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // A filter runs this test if it is any substring of its name, so "row" and "jet_mount"
        // both match. Otherwise the test passes at once without touching the world.
        if (!filter.isEmpty() && !"jet_mount/row".contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 98);
        BlockPos wall = pad.above(2);
        JetMountBlock jet = ModContent.JET_MOUNT.get();

        // The mounts face away from a solid wall behind them.
        List<BlockPos> row = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Flag 3 updates neighbours and sends the change to clients. The shape check below
            // relies on the mounts reading their neighbours after placement.
            level.setBlock(wall.east(i), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            // Each mount sits south of a wall block and faces south, so the wall is directly
            // behind it.
            row.add(wall.east(i).south());
        }
        // Every wall block is set before the first mount is placed.
        for (BlockPos p : row) {
            level.setBlock(p, jet.defaultBlockState()
                    .setValue(JetMountBlock.FACING, Direction.SOUTH), 3);
        }

        // The shapes are read two ticks after the last mount is placed.
        h.startSequence().thenIdle(2).thenExecute(() -> {
            StringBuilder got = new StringBuilder();
            for (BlockPos p : row) {
                // Each shape is followed by a space, so the expected string ends with one.
                got.append(level.getBlockState(p).getValue(JetMountBlock.SHAPE)).append(' ');
            }
            // The forced chunks are released before any check, because h.fail throws and would
            // skip the release if it came first.
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] jet_mount/row: {}", got);
            if (!got.toString().equals("LEFT MIDDLE RIGHT SINGLE ")) {
                h.fail("four mounts in a row read as " + got);
            }
            h.succeed();
        });
    }

    /** A jet on the east arm of a built spider fires and throws the walker west. */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "jetMountDash")
    public static void jetMountDashes(GameTestHelper h) {
        // Skipped unless no test filter is set or the filter matches this test.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/dash".contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 99);
        BlockPos corePos = DemoWalkers.place(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1);

        // Walk out along the frame's east arm and put a jet just past its end, facing east.
        BlockPos plank = corePos.below();
        // The walk follows spruce planks east from the block under the core for at most 8 steps.
        // If no plank lies east of it, the mount goes directly east of the block under the core.
        for (int i = 0; i < 8 && level.getBlockState(plank.east()).is(Blocks.SPRUCE_PLANKS); i++) {
            plank = plank.east();
        }
        BlockPos mountPos = plank.east();
        level.setBlock(mountPos, ModContent.JET_MOUNT.get().defaultBlockState()
                .setValue(JetMountBlock.FACING, Direction.EAST), 3);
        // Without a jet mount block entity here, the attachment is left as it was.
        if (level.getBlockEntity(mountPos) instanceof JetMountBlockEntity m) {
            m.setAttachment(JetMountBlockEntity.Attachment.JET);
        }
        // Assembly runs only after the jet is placed and fitted. The result text is only logged.
        String result = BuiltLegAssembler.assemble(level, corePos)
                .getString();

        // One-element arrays let the per-tick lambda update state that the final check reads; a
        // captured local would have to be effectively final.
        Vec3[] start = new Vec3[1];
        double[] best = {0};     // farthest drift west of the start, in blocks (negative)
        int[] tick = new int[1];
        boolean[] fired = new boolean[1];
        // 60 idle ticks plus 80 driven ticks plus the final check take about 141 ticks, well
        // inside the 300-tick timeout.
        h.startSequence().thenIdle(60).thenExecuteFor(80, () -> {
            SubLevel sub = find(h, pad);
            // Ticks before the walker and its core are found are not counted, so the tick timing
            // below is measured from the first tick the core is found, not from the start of the
            // 80.
            WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null) {
                return;
            }
            // On the first tick the walker is found, note where it starts and fill its lava tank.
            int t = tick[0]++;
            if (t == 0) {
                start[0] = position(sub);
                // The tank is filled with 1000 mB once, on the first counted tick only.
                core.lavaTank.fill(new FluidStack(Fluids.LAVA, 1000),
                        IFluidHandler.FluidAction.EXECUTE);
            }
            startMotor(level, core);
            // Input bit 65536 is held for ticks 2 to 24, bit 0x100 on every tick.
            int swingOpen = t >= 2 && t < 25 ? 65536 : 0;
            core.receiveInput(swingOpen | 0x100, level.getGameTime());
            // The core counts as fired once dashReadyAt is positive on any tick from t = 3 on; the
            // flag never resets.
            if (t > 2) {
                fired[0] |= core.dashReadyAt > 0;
            }
            // West is negative x, so the farthest throw is the smallest offset. best starts at 0,
            // so a walker that only drifts east reports 0 blocks; an offset of -3.1 reads as 3.1
            // blocks and passes the 2.5 limit.
            best[0] = Math.min(best[0], position(sub).x - start[0].x);
        }).thenExecute(() -> {
            // Released before the checks for the same reason: a failing h.fail throws, and nothing
            // after it in this block runs.
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] built_spider/dash: assembled ({}); fired {}, thrown {} blocks west",
                    result, fired[0], fmt(-best[0]));
            if (!fired[0]) {
                h.fail("the engine did not fire");
            }
            if (-best[0] < 2.5) {
                h.fail("the full burst threw the walker only " + fmt(-best[0]) + " blocks west");
            }
            h.succeed();
        });
    }

    /** Block outlines follow the block models. */
    @GameTest(template = "walker_arena", timeoutTicks = 20, batch = "blockShapes")
    public static void blockOutlinesFollowModels(GameTestHelper h) {
        AABB hinge = ModContent.LEG_HINGE.get().defaultBlockState()
                .getShape(h.getLevel(), BlockPos.ZERO).bounds();
        // AABB.getSize averages the three edge lengths, so an average of at least 0.999 means no
        // edge is shorter than 0.997 of a block.
        if (hinge.getSize() < 0.999) {
            h.fail("leg hinge outline is not a full block: " + hinge);
        }
        // Facing east, the core's shaft comes in through the centre of the east face and nowhere beside it.
        var east = BlockShapes.get("walker_core", 0, 90)
                .toAabbs();
        // Both probes sit 0.03 inside the east face. One is at the face centre and the other is a
        // quarter block lower, where only the shaft's absence is expected.
        boolean shaft = east.stream().anyMatch(b -> b.contains(0.97, 0.5, 0.5));
        boolean beside = east.stream().anyMatch(b -> b.contains(0.97, 0.25, 0.5));
        if (!shaft || beside) {
            h.fail("core facing east: shaft does not come in through the east face (shaft "
                    + shaft + ", beside it " + beside + ")");
        }
        // The foot outline spans the full block height.
        AABB foot = BlockShapes.get("leg_foot", 0, 0).bounds();
        // The outline must reach within 0.01 of both the floor and the top of the block.
        if (foot.minY > 0.01 || foot.maxY < 0.99) {
            h.fail("foot outline spans y " + fmt(foot.minY) + ".." + fmt(foot.maxY));
        }
        h.succeed();
    }

    /** A free hinge turns towards a block placed beside it, but not when a block sits in front of it. */
    @GameTest(template = "walker_arena", timeoutTicks = 100, batch = "jointTurnsToSideBlock")
    public static void jointTurnsTowardsABlockOnItsSide(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // A fixed spot far from the test structure. Its chunk is forced loaded so the placements
        // and the joint turn run in a loaded chunk.
        BlockPos base = new BlockPos(3744, 100, 0);
        forceChunks(level, base, true);
        BlockState hinge = ModContent.LEG_HINGE.get().defaultBlockState();
        EnumProperty<Direction> facing = LegJointBlock.FACING;

        // A hinge facing east with nothing in front of it, and a new block placed below it.
        level.setBlock(base, Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(base.east(), hinge.setValue(facing, Direction.EAST), Block.UPDATE_ALL);
        level.setBlock(base.east().below(), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        // The turn is started explicitly from the new log's position rather than left to the
        // placement.
        JointPlacement.turnJointsTowards(level, base.east().below());
        Direction turned = level.getBlockState(base.east()).getValue(facing);

        // The same, but with a block already east of the hinge.
        BlockPos b2 = base.south(4);
        level.setBlock(b2, Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(b2.east(), hinge.setValue(facing, Direction.EAST), Block.UPDATE_ALL);
        // The block in front of the hinge is in place before the log below it and before the turn
        // is triggered.
        level.setBlock(b2.east(2), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(b2.east().below(), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        JointPlacement.turnJointsTowards(level, b2.east().below());
        Direction kept = level.getBlockState(b2.east()).getValue(facing);

        // Both results are read before the chunks are released, and the release comes before
        // h.fail, which throws.
        forceChunks(level, base, false);
        if (turned != Direction.DOWN) {
            h.fail("free hinge faces " + turned + " instead of turning down to the new block");
        }
        if (kept != Direction.EAST) {
            h.fail("hinge with a block in front turned to " + kept);
        }
        h.succeed();
    }

    /** Built spider climbs a steep hill. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderSteep")
    public static void builtSpiderClimbsASteepHill(GameTestHelper h) {
        run(h, 63, DemoWalkers.Type.BUILT_SPIDER, Scenario.STEEP);
    }

    /** Built tentacle walker climbs a slope. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtTentacleSlope")
    public static void builtTentacleClimbsASlope(GameTestHelper h) {
        run(h, 64, DemoWalkers.Type.BUILT_TENTACLE, Scenario.SLOPE);
    }

    /** Built AT-AT climbs a slope. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatSlope")
    public static void builtAtatClimbsASlope(GameTestHelper h) {
        run(h, 65, DemoWalkers.Type.BUILT_ATAT, Scenario.SLOPE);
    }

    /** Built spider climbs two-block terraces. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTerraces2")
    public static void builtSpiderClimbsTwoBlockTerraces(GameTestHelper h) {
        run(h, 66, DemoWalkers.Type.BUILT_SPIDER, Scenario.TERRACES2);
    }

    /** Built spider climbs three-block terraces. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTerraces3")
    public static void builtSpiderClimbsThreeBlockTerraces(GameTestHelper h) {
        run(h, 67, DemoWalkers.Type.BUILT_SPIDER, Scenario.TERRACES3);
    }

    /** Built spider climbs a cliffside. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderCliffside")
    public static void builtSpiderClimbsACliffside(GameTestHelper h) {
        run(h, 68, DemoWalkers.Type.BUILT_SPIDER, Scenario.CLIFFSIDE);
    }

    /** Built spider climbs a steep hill with its suspension up. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderSteepHigh")
    public static void builtSpiderClimbsWithItsSuspensionUp(GameTestHelper h) {
        run(h, 69, DemoWalkers.Type.BUILT_SPIDER, Scenario.STEEP_HIGH);
    }

    /** Built spider walks down a steep hill. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownSteep")
    public static void builtSpiderWalksDownASteepHill(GameTestHelper h) {
        run(h, 70, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_STEEP);
    }

    /** Built spider runs down a steep hill. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderRunDownSteep")
    public static void builtSpiderRunsDownASteepHill(GameTestHelper h) {
        run(h, 132, DemoWalkers.Type.BUILT_SPIDER, Scenario.RUN_DOWN_STEEP);
    }

    /** Built spider walks down a cliffside. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownCliffside")
    public static void builtSpiderWalksDownACliffside(GameTestHelper h) {
        run(h, 71, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_CLIFFSIDE);
    }

    /** Built spider walks down a bumpy hill. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownBumpy")
    public static void builtSpiderWalksDownABumpyHill(GameTestHelper h) {
        run(h, 72, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_BUMPY);
    }

    /** Built AT-AT walks downhill. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatDownhill")
    public static void builtAtatWalksDownhill(GameTestHelper h) {
        run(h, 73, DemoWalkers.Type.BUILT_ATAT, Scenario.DOWNHILL);
    }

    /** Built tentacle walker walks downhill. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtTentacleDownhill")
    public static void builtTentacleWalksDownhill(GameTestHelper h) {
        run(h, 74, DemoWalkers.Type.BUILT_TENTACLE, Scenario.DOWNHILL);
    }

    /** Built spider walks down rugged ground. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownRugged")
    public static void builtSpiderWalksDownRuggedGround(GameTestHelper h) {
        run(h, 75, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_RUGGED);
    }

    /** Built AT-AT walks down rugged ground. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatDownRugged")
    public static void builtAtatWalksDownRuggedGround(GameTestHelper h) {
        run(h, 76, DemoWalkers.Type.BUILT_ATAT, Scenario.DOWN_RUGGED);
    }

    /** Built spider gallops down rugged ground. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderGallopsDownRugged")
    public static void builtSpiderGallopsDownRuggedGround(GameTestHelper h) {
        run(h, 77, DemoWalkers.Type.BUILT_SPIDER, Scenario.GALLOP_DOWN_RUGGED);
    }

    /** Built spider gallops down a bumpy hill. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderGallopsDownBumpy")
    public static void builtSpiderGallopsDownABumpyHill(GameTestHelper h) {
        run(h, 78, DemoWalkers.Type.BUILT_SPIDER, Scenario.GALLOP_DOWN_BUMPY);
    }

    /** Built AT-AT gallops down rugged ground. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatGallopsDownRugged")
    public static void builtAtatGallopsDownRuggedGround(GameTestHelper h) {
        run(h, 79, DemoWalkers.Type.BUILT_ATAT, Scenario.GALLOP_DOWN_RUGGED);
    }

    /** Built spider leans towards a leg over a hole. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderLegOverHole")
    public static void builtSpiderLeansTowardsALegOverAHole(GameTestHelper h) {
        run(h, 80, DemoWalkers.Type.BUILT_SPIDER, Scenario.HOLE);
    }

    /** Built spider turns smoothly and stops. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTurnsAndStops")
    public static void builtSpiderTurnsSmoothly(GameTestHelper h) {
        run(h, 81, DemoWalkers.Type.BUILT_SPIDER, Scenario.TURN_STOP);
    }

    /** Built spider turns in top gear. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTurnsFast")
    public static void builtSpiderTurnsInTopGear(GameTestHelper h) {
        run(h, 82, DemoWalkers.Type.BUILT_SPIDER, Scenario.TURN_FAST);
    }

    /** Built spider turns while walking. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTurnsWalking")
    public static void builtSpiderTurnsWhileWalking(GameTestHelper h) {
        run(h, 83, DemoWalkers.Type.BUILT_SPIDER, Scenario.TURN_WALK);
    }

    /** Built spider over a ledge does not hover on one side. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderOverALedge")
    public static void builtSpiderDoesNotHoverOnOneSide(GameTestHelper h) {
        run(h, 84, DemoWalkers.Type.BUILT_SPIDER, Scenario.LEDGE);
    }

    private enum Scenario {
        WALK,
        TURN,
        STEP,
        FAST,
        DESCEND,
        ROUGH,
        SLOPE,
        DETACH,
        EXTEND,
        DROP,
        JUMP,
        GALLOP,
        PIT,
        SWIVEL,
        CLIFF,
        DOWNHILL,
        IDLE,
        IDLE_ROUGH,
        STOP,
        UNPOWERED,
        PARK,
        RAGDOLL,
        JUMP_CHARGED,
        JUMP_FORWARD,
        MOUNT,
        GALLOP_TOP,
        REJOIN,
        TO_ARM,
        POSE,
        STEEP,
        TERRACES2,
        TERRACES3,
        CLIFFSIDE,
        STEEP_HIGH,
        DOWN_STEEP,
        RUN_DOWN_STEEP,
        DOWN_CLIFFSIDE,
        DOWN_BUMPY,
        DOWN_RUGGED,
        GALLOP_DOWN_RUGGED,
        GALLOP_DOWN_BUMPY,
        HOLE,
        TURN_STOP,
        TURN_FAST,
        TURN_WALK,
        LEDGE,
        FAST5,
        RPM_LIMIT
    }

    /** Builds the scenario's terrain, assembles the walker, drives it and checks how it did. */
    private static void run(GameTestHelper h, int slot, DemoWalkers.Type type, Scenario scenario) {
        // A filter ("type/scenario") runs only matching cases; the others pass at once.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // Matching is a substring test on "type/scenario", so a filter that is only a type id runs
        // every case of that type. Skipped cases succeed before any chunk is forced, so they leave
        // nothing to release.
        if (!filter.isEmpty()
                && !(type.id() + "/" + scenario.name().toLowerCase(Locale.ROOT)).contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        final String name = type.id() + "/" + scenario.name().toLowerCase(Locale.ROOT);
        // Each case sits on its own slot's pad; its chunks are force-loaded only while the case runs.
        BlockPos pad = new BlockPos(slot * 96, 100, 0);
        forceChunks(level, pad, true);

        // The fast runs get a longer strip.
        int length = scenario != Scenario.FAST && scenario != Scenario.FAST5 && scenario != Scenario.GALLOP_TOP ? 64
                : 120;
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < length; z++) {
                // a seeded scatter of one-block bumps on the floor
                boolean bump = (scenario == Scenario.ROUGH && z > 10 || scenario == Scenario.IDLE_ROUGH
                        || scenario == Scenario.STOP && z > 6) && Math.floorMod(x * 7 + z * 13, 5) == 0;
                // ROUGH also crosses a dune with a sandstone crest at z=24
                boolean dune = scenario == Scenario.ROUGH && z >= 22 && z <= 26;
                // && binds tighter than ||, so in bump the z limits apply only to ROUGH (z > 10)
                // and STOP (z > 6), while IDLE_ROUGH is bumped over the whole strip. floorMod(x*7
                // + z*13, 5) == 0 picks the same one column in five on every run. The dune's
                // sandstone at y=2 is set before the clearing loop, and that loop starts at y=3 in
                // this row, so the sandstone survives.
                if (dune) {
                    level.setBlock(pad.offset(x, 2, z),
                            z == 24 ? Blocks.SANDSTONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
                }
                // STEP lifts z >= 12 by one block, so the walker meets a step up. DESCEND lifts z
                // < 12, so it starts on a ledge (spawned at y+2) and steps down. The dune rows z
                // 22..26 are lifted too, with the crest one block higher at z=24.
                boolean raised = scenario == Scenario.STEP && z >= 12 || scenario == Scenario.DESCEND && z < 12 || bump
                        || dune;
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(pad.offset(x, 1, z),
                        raised ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
                // Clear the space above the floor, so nothing an earlier run left stays in the way.
                for (int y = dune && z == 24 ? 3 : 2; y < 30; y++) {
                    level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
                // Height of the hill in this column, per scenario.
                int hill = switch (scenario) {
                    // One block of rise per two of run from z=6, capped at 10: z=10 gives 2, and
                    // z=26 and beyond give 10. Java's division truncates toward zero, and the max
                    // clamps anything negative to 0.
                    case SLOPE -> Math.max(0, Math.min(10, (z - 6) / 2));
                    // A three-block shelf up to z=7. With the floor, that puts its top at y+4,
                    // which is where CLIFF spawns.
                    case CLIFF -> z < 8 ? 3 : 0;
                    // Falls one block per two, from 10 (for z <= 10) to 0 at z=30; z=20 gives 5.
                    case DOWNHILL -> Math.max(0, Math.min(10, (30 - z) / 2));
                    // One block of rise per block from z=6, reaching 12 at z=18.
                    case STEEP -> Math.max(0, Math.min(12, z - 6));
                    // Two-block terraces every two blocks: z=4 and 5 give 0, z=6 and 7 give 2, up
                    // to 12 from z=16.
                    case TERRACES2 -> Math.max(0, Math.min(12, 2 * ((z - 4) / 2)));
                    // Three-block terraces every three blocks: z=6..8 give 3, up to 12 from z=15.
                    case TERRACES3 -> Math.max(0, Math.min(12, 3 * ((z - 3) / 3)));
                    // Two blocks of rise per block: z=8 gives 2, and z=13 on gives 12.
                    case CLIFFSIDE -> Math.max(0, Math.min(12, 2 * (z - 7)));
                    // About 0.8 per block from z=6, plus a sine ripple of up to 1.5 either way and
                    // a per-column offset of -1, 0 or +1, rounded and capped at 14.
                    case STEEP_HIGH -> Math.max(0, Math.min(14,
                            (int) Math.round((z - 6) * 0.8 + 1.5 * Math.sin(z * 0.9 + x * 0.7)
                                    + Math.floorMod(x * 7 + z * 13, 3) - 1.0)));
                    // 12 until z=6, then falling one per block to 0 at z=18.
                    case DOWN_STEEP -> Math.max(0, Math.min(12, 18 - z));
                    // 14 until z=6, then falling to 0 at z=20.
                    case RUN_DOWN_STEEP -> Math.max(0, Math.min(14, 20 - z));
                    // Two blocks down per block: 12 until z=6, and 0 from z=12.
                    case DOWN_CLIFFSIDE -> Math.max(0, Math.min(12, 2 * (12 - z)));
                    // The downhill mirror of STEEP_HIGH: about 14 near the start, falling toward 0
                    // around z=24, with the same ripple and per-column offset.
                    case DOWN_BUMPY, GALLOP_DOWN_BUMPY -> Math.max(0, Math.min(14,
                            (int) Math.round((24 - z) * 0.8 + 1.5 * Math.sin(z * 0.9 + x * 0.7)
                                    + Math.floorMod(x * 7 + z * 13, 3) - 1.0)));
                    // Flat at 14 for z < 6, then three-block drops every three blocks. Each column
                    // gets a 0..2 jitter, and 2 more come off where floorMod(x*13 + z*7, 7) is 0.
                    // So z=9..11 give 11 to 13, less 2 on those columns.
                    case DOWN_RUGGED, GALLOP_DOWN_RUGGED -> z < 6 ? 14
                            : Math.max(0, Math.min(14,
                                    14 - 3 * ((z - 6) / 3) + Math.floorMod(x * 5 + z * 11, 3)
                                            - (Math.floorMod(x * 13 + z * 7, 7) == 0 ? 2 : 0)));
                    default -> 0;
                };
                // The hill is stacked after the clearing loop, so its stone is not wiped. y=1 may
                // already be stone from raised.
                for (int y = 1; y <= hill; y++) {
                    level.setBlock(pad.offset(x, y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        // Where the walker spawns, matching the site's height.
        BlockPos spawn = switch (scenario) {
            case DESCEND -> pad.above( 2);     // up on the ledge
            case DROP    -> pad.above(12);     // high in the air, falls onto the floor
            case CLIFF   -> pad.above( 4);     // on the ledge
            case DOWNHILL -> pad.above(11);    // high up on the chute
            // Each spawn is one block above that hill's cap: a cap of 12 gives 13, and a cap of 14
            // gives 15.
            case DOWN_STEEP, DOWN_CLIFFSIDE -> pad.above(13);
            case RUN_DOWN_STEEP -> pad.above(15);
            case DOWN_BUMPY, GALLOP_DOWN_BUMPY -> pad.above(15);
            case DOWN_RUGGED, GALLOP_DOWN_RUGGED -> pad.above(15);
            default      -> pad.above();
        };
        // This is the top face of the flat floor. hullY, standHeight and the foot heights are all
        // measured from it, so on hills they include the height of the terrain under the walker.
        final double groundY = pad.getY() + 1;  // the floor surface

        // The returned text is used only in the failure message when no sub-level turns up.
        String result = DemoWalkers.build(level, spawn, Direction.SOUTH, type, spawn.getY())
                .getString();

        // Measurements shared between the steps of the sequence.
        double[] fall = new double[2];          // fastest drop per tick, last height
        // Lambdas may only capture effectively final locals. Every value the three steps share or
        // update is therefore held in a one-slot array or a collection created here.
        double[] rise = new double[1];          // peak height above the start
        // -1 means not yet taken. The value is recorded once, on the first tick the rise passes
        // 1.5.
        double[] takeoffFeet = {-1.0};          // mean foot height once the hull is 1.5 up
        double[] ride = new double[6];          // flat ride height, then sums of height, pitch, error, stance, and the count
        int[] driveTick = new int[1];
        double[] spin = new double[3];          // last turn rate, sharpest change, skated at the start
        LegRuntime[] holeLeg = new LegRuntime[1];
        // Starts at MAX_VALUE so the first reading replaces it. Only STEEP_HIGH takes readings,
        // and only after tick 20.
        double[] belly = {Double.MAX_VALUE};
        int[] stopSteps = new int[1];
        int[] legCount = new int[1];
        Set<UUID> cutBodies = new HashSet<>();
        Vec3[] start = new Vec3[1];
        double[] startHeight = new double[1];
        double[] startYaw = new double[1];
        int[] steps = new int[2];
        double[] turnedAcc = new double[2];     // summed turn, last yaw
        double[] maxLean = new double[1];
        double[] heightLag = new double[3];     // sum, count, most
        Map<LegRuntime, Vec3[]> footTrack = new HashMap<>();
        int[] jitter = new int[3];              // turn-backs, leg-ticks, turn-backs while not swinging
        SubLevel[] hullRef = new SubLevel[1];
        BlockPos[] corePlotRef = new BlockPos[1];
        BlockState[] coreState = new BlockState[1];
        double[] spread = new double[1];
        boolean[] ragdollHeld = new boolean[1];
        BlockPos[] hipHinge = new BlockPos[1];
        double[] urgencyTicks = new double[2];  // ticks above 0.3, peak
        // MAX_VALUE means no pair was measured, since only BUILT_SPIDER measures; the log then
        // prints "-".
        double[] legGap = {Double.MAX_VALUE};
        String[] gapAt = {""};
        double[] motion = new double[1];
        int[] causes = new int[4];
        double[] skatedAt = new double[1];
        // Starts below the -1 an elbowless arm reads, so a walker that shows no arm stays at -2
        // and fails the elbow check.
        double[] elbows = {-2.0};
        // Both start at 0, so armSwing[0] never drops below 0 and armSwing[1] never rises above
        // it. The giant's check needs at least 8 deg each way.
        double[] armSwing = new double[2];      // most forward, most back
        int[] lostAt = new int[1];
        double[] trail = new double[3];         // sum, count, most behind
        double[] swingAt = new double[2];
        float[] maxImpact = new float[1];
        int[] maxGear = new int[1];
        Set<String> earned = new HashSet<>();
        double[] lowestFoot = {Double.MAX_VALUE};
        boolean jumping = scenario == Scenario.JUMP || scenario == Scenario.JUMP_CHARGED
                || scenario == Scenario.JUMP_FORWARD;
        // The stick inputs held while driving.
        int keysHeld = switch (scenario) {
            case TURN -> 4;
            case FAST -> 769;
            case JUMP, JUMP_CHARGED -> 320;
            case GALLOP -> 385;
            case PIT, IDLE, IDLE_ROUGH, PARK, RAGDOLL, MOUNT, HOLE, LEDGE -> 256;
            case JUMP_FORWARD -> 321;
            case GALLOP_TOP -> 897;
            case STEEP_HIGH -> 513;
            case RUN_DOWN_STEEP -> 769;
            case GALLOP_DOWN_RUGGED, GALLOP_DOWN_BUMPY -> 641;
            case TURN_STOP -> 260;
            case TURN_FAST -> 772;
            case TURN_WALK -> 517;
            case FAST5, RPM_LIMIT -> 1025;
            default -> 257;
        };
        // How long each scenario drives.
        int driveTicks = switch (scenario) {
            case STEP, DESCEND, ROUGH, CLIFF -> 220;
            case FAST, GALLOP_TOP, FAST5 -> 100;
            case SLOPE -> 300;
            case DOWNHILL, DOWN_STEEP, DOWN_CLIFFSIDE, DOWN_BUMPY, DOWN_RUGGED -> 300;
            case IDLE, IDLE_ROUGH, PARK -> 200;
            case STOP -> 300;
            // This includes the 80 ticks spent waiting with the core broken, which leaves 180
            // ticks of driving.
            case RAGDOLL -> 260;
            case STEEP, TERRACES2, TERRACES3, CLIFFSIDE -> 400;
            case STEEP_HIGH -> 240;
            case RUN_DOWN_STEEP, GALLOP_DOWN_RUGGED, GALLOP_DOWN_BUMPY -> 110;
            default -> 140;
        };

        // (1) settle: watch the fall while it lands.
        h.startSequence().thenExecuteFor(80, () -> {
            // With no sub-level found, the tick is skipped; the next step then fails on it.
            SubLevel sub = find(h, pad);
            if (sub == null) return;
            double com = position(sub).y;
            // A fall[1] of 0 marks "no earlier reading", so the first tick only stores the height.
            // fall[0] ends as the largest drop between two consecutive ticks.
            if (fall[1] != 0) fall[0] = Math.max(fall[0], fall[1] - com);
            fall[1] = com;
        }).thenExecute(() -> {
                    SubLevel sub = find(h, pad);
                    // h.fail throws, so nothing after a failed check runs and core(level, sub) is
                    // never reached with a null sub.
                    if (sub == null) h.fail(name + ": no sub-level after assembly (" + result + ")");
                    WalkerCoreBlockEntity core = core(level, sub);
                    if (core == null) h.fail(name + ": walker core not ticking on the sub-level");

                    // standing: hull lifted off the floor and at least half the feet planted.
                    double standHeight = position(sub).y - groundY;
                    if (standHeight < 1) {
                        h.fail(name + ": body is lying on the floor (COM " + fmt(standHeight)
                                + " above floor)");
                    }
                    int planted = planted(core);
                    // At least half the walking limbs, rounded down, and never fewer than one: 5
                    // legs need 2, and 1 leg needs 1. Arms are left out of the required count,
                    // though the message shows all limbs.
                    if (planted < Math.max(1, core.walking().size() / 2))
                            h.fail(name + ": only " + planted + "/" + core.legs.size() + " feet planted");

                    // Baselines are taken after settling and before any scenario event, so every
                    // later difference covers only the drive and the idle ticks.
                    start[0] = position(sub);        // where to measure the walk from
                    startHeight[0] = start[0].y - groundY;
                    ride[0] = heightAboveGround(level, sub);  // ride height on the flat
                    startYaw[0] = yaw(sub);              // facing, to measure turning
                    turnedAcc[1] = startYaw[0];
                    // Both ends start equal, so stepsTaken is 0 if the drive never updates
                    // steps[1].
                    steps[0] = steps[1] = core.stepCount;
                    skatedAt[0] = core.skated;
                    lostAt[0] = core.lostFooting;
                    swingAt[0] = core.swingTicksTotal;
                    swingAt[1] = core.swingHeightTotal;
                    legCount[0] = core.legs.size();  // the full limb set (legs and arms)
                    BlockPos corePlot = core.getBlockPos();
                    hullRef[0] = sub;
                    corePlotRef[0] = corePlot;          // the core plot to re-place (ragdoll)
                    coreState[0] = core.getBlockState();
                    // The foot spread before parking. PARK requires the final spread to be at
                    // least 0.3 larger.
                    spread[0] = footSpread(core, start[0]);
                            // --- UNPOWERED: take away the block feeding the core ----------------------------
                            if (scenario == Scenario.UNPOWERED) {
                                // The block on the core's FACING side is the same one the final
                                // log reads as its feed.
                                level.setBlock(corePlot.relative(core.getBlockState().getValue(SimpleFacingBlock.FACING)),
                                        Blocks.AIR.defaultBlockState(), 3);
                            }
                            // --- RPM_LIMIT: slow the motor feeding the core to 16 rpm -----------------------
                            if (scenario == Scenario.RPM_LIMIT) {
                                // Only a creative motor on that side is slowed; anything else is
                                // left as it is.
                                if (level.getBlockEntity(corePlot.relative(core.getBlockState()
                                        .getValue(SimpleFacingBlock.FACING))) instanceof CreativeMotorBlockEntity motor)
                                    motor.generatedSpeed.setValue(16);
                            }
                            // --- PARK: flip the parked flag (the hull settles and the feet spread) ----------
                            if (scenario == Scenario.PARK) core.parked = true;
                            // --- POSE: move a knee offset (re-plant at the new rest pose) -------------------
                            if (scenario == Scenario.POSE) {
                                // joints.get(2) is taken as the knee. Every walking leg gets the
                                // same offset of 20, and markEdited is called once after all of
                                // them.
                                for (LegRuntime leg : core.walking()) {
                                    BlockPos knee = BlockPos.containing(
                                            leg.built.joints.get(2).parentPlot);
                                    if (level.getBlockEntity(knee) instanceof
                                            LegJointBlockEntity j)
                                        j.setRestOffset(20);       // bend the knee
                                }
                                BuiltLegAssembler.markEdited();
                            }
                            // --- REJOIN: remove the core's kinetic source -----------------------------------
                            if (scenario == Scenario.REJOIN)
                                kinetic(level, core).removeSource();
                            // --- TO_ARM: switch one leg live to an arm --------------------------------------
                            if (scenario == Scenario.TO_ARM) {
                                // The first limb becomes an arm. TO_ARM later requires 5 legs out
                                // of 6 limbs, so this case passes only on a walker with six limbs.
                                BlockPos knee = BlockPos.containing(core.legs.get(0).built.joints.get(2).parentPlot);
                                if (level.getBlockEntity(knee) instanceof LegJointBlockEntity j)
                                    j.setLimbMode(LimbMode.ARM);
                                else h.fail(name + ": no knee joint at " + knee);
                            }
                            // --- MOUNT: place a block beside the hip hinge; it must stay mounted as it was --
                            if (scenario == Scenario.MOUNT) {
                                BlockPos hip = BlockPos.containing(core.legs.get(0).built.joints.get(1).parentPlot);
                                Direction f = level.getBlockState(hip).getValue(LegJointBlock.FACING);
                                // Precondition: the hip must hang from UP before the plank goes
                                // on. The same mount is required at the end.
                                if (!(level.getBlockEntity(hip) instanceof LegJointBlockEntity j) || j.mount() != Direction.UP)
                                    h.fail(name + ": hip hinge is not hung from the swivel above it before the change");
                                // The plank goes against the face opposite the hip's FACING.
                                level.setBlock(hip.relative(f.getOpposite()), Blocks.SPRUCE_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
                                hipHinge[0] = hip;
                            }
                            // --- RAGDOLL: break the core block; it is put back later in the drive -----------
                            if (scenario == Scenario.RAGDOLL) {
                                // The leg's segment ids are taken before the core is broken, while
                                // core.legs still lists them. They are checked at drive tick 79.
                                cutBodies.addAll(core.legs.get(0).built.segments);  // this leg's parts
                                level.setBlock(corePlot, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                            }
                            // --- DETACH: cut one leg at its topmost joint -----------------------------------
                            if (scenario == Scenario.DETACH) {
                                LegRuntime leg = core.legs.get(0);
                                // cutBodies lets the end check confirm that no remaining leg still
                                // owns a cut segment.
                                cutBodies.addAll(leg.built.segments);
                                // restPivots[0] is used as an offset from the core plot to the
                                // leg's top joint. Clearing that block cuts the leg there.
                                double[] h0 = leg.built.restPivots[0];
                                level.setBlock(BlockPos.containing(corePlot.getX() + h0[0],
                                        corePlot.getY() + h0[1], corePlot.getZ() + h0[2]),
                                        Blocks.AIR.defaultBlockState(), 3);
                            }
                            // --- LEDGE: carve the floor away on one side so the footprint overhangs the edge --
                            if (scenario == Scenario.LEDGE) {
                                Vec3 cur = position(sub);
                                // This turns the hull's local side (counter-clockwise of SOUTH)
                                // into world space. Over a 33 by 33 area, columns whose offset
                                // from the hull projects 0.5 or more onto it are carved 22 blocks
                                // down from the floor block; the rest stay.
                                Vec3 side = sub.logicalPose().transformNormal(new Vec3(Direction.SOUTH.getCounterClockWise().getStepX(), 0,
                                        Direction.SOUTH.getCounterClockWise().getStepZ()));
                                for (int dx = -16; dx <= 16; dx++)
                                    for (int dz = -16; dz <= 16; dz++)
                                        if (dx * side.x + dz * side.z < 0.5) continue;  // keep this side
                                        else for (int dy = 0; dy < 22; dy++)
                                            level.setBlock(BlockPos.containing(cur.x + dx, groundY - 1, cur.z + dz)
                                                    .below(dy), Blocks.AIR.defaultBlockState(), 3);
                            }
                            // --- HOLE: remove the floor under one leg's anchor so it cannot find ground -----
                            if (scenario == Scenario.HOLE) {
                                // The first leg's anchor at this moment. A 7 by 7 shaft, 12 blocks
                                // deep, is cut under it.
                                Vec3 a = core.legs.get(0).anchor;
                                for (int dx = -3; dx <= 3; dx++)
                                    for (int dz = -3; dz <= 3; dz++)
                                        for (int dy = 0; dy < 12; dy++)
                                            level.setBlock(BlockPos.containing(a.x + dx, groundY - 1, a.z + dz).below(dy),
                                                    Blocks.AIR.defaultBlockState(), 3);
                                // Kept so the end check can find that leg's hip.
                                holeLeg[0] = core.legs.get(0);
                            }
                            // --- PIT: sink the floor around it, except a ledge under one foot ----------------
                            if (scenario == Scenario.PIT) {
                                Vec3 keep = core.legs.get(0).anchor;
                                for (int dx = -14; dx <= 14; dx++)
                                    for (int dz = -14; dz <= 14; dz++) {
                                        BlockPos p = BlockPos.containing(start[0].x + dx, groundY - 1, start[0].z + dz);
                                        // Columns whose centre lies within 1.6 of the kept anchor
                                        // on both axes stay as a pillar, about 3 by 3, under that
                                        // foot.
                                        if (Math.abs(p.getX() + 0.5 - keep.x) < 1.6 && Math.abs(p.getZ() + 0.5 - keep.z) < 1.6) continue;
                                        for (int dy = 0; dy < 4; dy++)         // remove the top 4 blocks of the floor
                                            level.setBlock(p.below(dy), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                                        // A new stone bottom 4 blocks below the old floor block
                                        // gives the pit a floor 4 lower, whatever lay underneath.
                                        level.setBlock(p.below(4), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                                    }
                            }
                            // --- SWIVEL: turn the first leg's topmost joint ----------------------------------
                            if (scenario == Scenario.SWIVEL) {
                                double[] h0 = core.legs.get(0).built.restPivots[0];
                                BlockPos swivelPlot = BlockPos.containing(corePlot.getX() + h0[0],
                                        corePlot.getY() + h0[1], corePlot.getZ() + h0[2]);
                                if (level.getBlockEntity(swivelPlot) instanceof LegJointBlockEntity j) {
                                    // The end check reads restOffsets[0] back as 30 deg, within
                                    // 0.5.
                                    j.setRestOffset(30);        // rotate the first swivel by 30 deg
                                    BuiltLegAssembler.markEdited();
                                }
                            }
                            // --- EXTEND: build a new leg (hinge, bone, foot) onto the walker ------------------
                            if (scenario == Scenario.EXTEND) {
                                Direction side = Direction.SOUTH.getClockWise();
                                // down - 1 moves up, so negative values go down. The hinge
                                // (down=-1) sits 2 below the core plot, the bone fills 3 to 6
                                // below, and the foot sits 7 below, all 6 blocks to the SOUTH.
                                // relative(side, 0) does not move.
                                BiFunction<Integer, Integer, BlockPos> at = (down, out) ->
                                        corePlot.relative(Direction.UP, down - 1).relative(Direction.SOUTH, out + 2).relative(side, 0);
                                level.setBlock(at.apply(-1, 4), ModContent.LEG_HINGE.get().defaultBlockState()
                                        .setValue(LegJointBlock.FACING, Direction.DOWN), 3);
                                for (int down = -2; down >= -5; down--)     // bone down to the new foot
                                    level.setBlock(at.apply(down, 4), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), Block.UPDATE_ALL);
                                level.setBlock(at.apply(-6, 4), ModContent.LEG_FOOT.get().defaultBlockState(), Block.UPDATE_ALL);
                            }
        })
                // (2) drive with the scenario's sticks and record how it moves.
                .thenExecuteFor(driveTicks,
                        () -> {
                    // RAGDOLL: wait with the core broken, check the legs stayed with the hull, then put it back.
                    if (scenario == Scenario.RAGDOLL && driveTick[0] < 80) {
                        // While driveTick is below 80, the motor is not started and no input is
                        // sent, but the count still advances. Once the core is back, RAGDOLL has
                        // driveTicks minus 80 ticks of driving left, and later tick thresholds
                        // count from the start of the drive.
                        driveTick[0]++;
                        // Tick 79 is the last waiting tick, so the legs are checked with the core
                        // still gone. A bone counts as held only if the container exists, the bone
                        // is present and not removed, and it lies within 12 blocks of the hull.
                        if (driveTick[0] == 79) {
                            ServerSubLevelContainer plots = SubLevelContainer.getContainer(level);
                            Vec3 hull = position(hullRef[0]);
                            boolean held = true;
                            for (UUID part : cutBodies) {
                                SubLevel bone = plots != null ? plots.getSubLevel(part) : null;
                                if (bone != null && !bone.isRemoved() && !(position(bone).distanceTo(hull) > 12)) continue;
                                held = false;
                            }
                            ragdollHeld[0] = held;
                            TorbeVia.LOGGER.info("[gametest] {}: without a core the hull hangs {} above floor (was {}), legs held: {}",
                                    name, fmt(hull.y - groundY), fmt(startHeight[0]), held);
                            level.setBlock(corePlotRef[0], coreState[0], 3);   // re-place the core block
                        }
                        return;
                    }
                    SubLevel sub = find(h, pad);
                    WalkerCoreBlockEntity core = (sub != null) ? core(level, sub) : null;
                    if (core == null) return;
                            if (scenario != Scenario.UNPOWERED) startMotor(level, core);
                            driveTick[0]++;
                            // The raised walker must keep its belly off the ground by itself.
                            if (scenario == Scenario.STEEP_HIGH) {
                                // Set on every drive tick. Clearance counts only after tick 20.
                                core.heightOffset = 100;
                                if (driveTick[0] > 20) belly[0] = Math.min(belly[0], core.hullClearance);
                            }
                            // JUMP holds its keys for 3 ticks and the other jumps for 35; after
                            // that, all keys go to 0.
                            int hold = scenario == Scenario.JUMP ? 3 : 35;
                            int keys = (jumping && driveTick[0] > hold) ? 0 : keysHeld;
                            // The lowest foot relative to the floor during any jump. Below -0.3
                            // fails.
                            if (jumping) for (LegRuntime leg : core.legs)
                                if (leg.actualFoot != null) lowestFoot[0] = Math.min(lowestFoot[0], leg.actualFoot.y - groundY);
                // STOP then changes the sticks to stand still; the core must settle the gait.
                if (scenario == Scenario.STOP && driveTick[0] > 100) keys = 256;
                // The steering scenarios release the turn after 100 ticks.
                                if ((scenario == Scenario.TURN_STOP || scenario == Scenario.TURN_FAST || scenario == Scenario.TURN_WALK)
                                        && driveTick[0] > 100) keys &= ~4;
                            // Steps are snapshotted 100 ticks after the sticks went to standing,
                            // which gives the gait that long to finish. The STOP check then allows
                            // no step at all in the last 100 ticks.
                            if (scenario == Scenario.STOP && driveTick[0] == 200) stopSteps[0] = core.stepCount;
                            startMotor(level, core);
                            core.receiveInput(keys, level.getGameTime());
                            earned.addAll(WalkerAdvancements.earned(core, keys));
                            // The peak stress the core puts on its shaft. FAST, FAST5 and
                            // RPM_LIMIT compare it with the expected load.
                            maxImpact[0] = Math.max(maxImpact[0], kinetic(level, core).calculateStressApplied());
                            maxGear[0] = Math.max(maxGear[0], core.gear);
                            motion[0] = Math.max(motion[0],
                                    Math.max(Math.abs(core.motionRoll), Math.max(Math.abs(core.motionPitch), Math.abs(core.motionYaw))));
                                    // Only on BUILT_SPIDER and only every 4th tick. Each pair of
                                    // walking legs is compared once, with b always after a.
                                    if (type == DemoWalkers.Type.BUILT_SPIDER && driveTick[0] % 4 == 0) {
                        // How close any two legs came, from the joint positions of each pair.
                        List<LegRuntime> walkLegs = core.walking();
                        List<List<Vec3>> poses = new ArrayList<>();
                        for (LegRuntime leg : walkLegs)
                            poses.add(LegCollision.joints(leg,
                                    sub.logicalPose(), core.getBlockPos(), leg.footWorld(level.getGameTime())));
                        for (int a = 0; a < poses.size(); a++)
                            for (int b = a + 1; b < poses.size(); b++) {
                                double d = LegCollision.distance(poses.get(a), poses.get(b));
                                // name the pair when it is the closest so far
                                if (d < legGap[0]) {
                                    LegRuntime la = walkLegs.get(a), lb = walkLegs.get(b);
                                    gapAt[0] = "tick " + driveTick[0] + ", legs " + la.order + "/" + la.side + " "
                                            + la.state + " and " + lb.order + "/" + lb.side + " " + lb.state;
                                }
                                legGap[0] = Math.min(legGap[0], d);
                            }
                    }
                                for (LegRuntime arm : core.legs) if (arm.arm) {
                                    armSwing[0] = Math.max(armSwing[0], arm.armSwing);
                                    armSwing[1] = Math.min(armSwing[1], arm.armSwing);
                                    // an arm without an elbow reads -1
                                    elbows[0] = Math.max(elbows[0],
                                            arm.elbow >= 0 ? Math.abs(arm.elbowBend) : -1.0);
                                }
                            Vec3 heading = sub.logicalPose()
                            .transformNormal(Vec3.atLowerCornerOf(core.getBlockState().getValue(SimpleFacingBlock.FACING).getNormal()));
                    // How far planted feet sit along the heading from their neutral spot (negative is behind).
                    for (LegRuntime leg : core.legs)
                        if (leg.state == LegRuntime.State.STANCE && leg.grounded) {
                            Vec3 home = sub.logicalPose().transformPosition(
                                    leg.neutralLocal(core.getBlockPos()));
                            // The anchor's offset from its neutral spot, projected on the
                            // horizontal heading: a foot 0.5 behind reads -0.5. trail[2] keeps the
                            // most negative value.
                            double lag = (leg.anchor.x - home.x) * heading.x + (leg.anchor.z - home.z) * heading.z;
                            trail[0] += lag;
                            trail[1] += 1.0;
                            trail[2] = Math.min(trail[2], lag);
                        }
                    if (core.urgency > 0.3) {          // tally the urgency spikes and their causes
                        urgencyTicks[0] += 1.0;
                        // causes has four slots, so an urgencyCause outside 0..3 throws here. The
                        // log reports slots 1..3.
                        causes[core.urgencyCause]++;
                    }
                    urgencyTicks[1] = Math.max(urgencyTicks[1], core.urgency);
                    // rise never goes below 0, because it starts at 0 and only takes maxima.
                    rise[0] = Math.max(rise[0], position(sub).y - start[0].y);    // peak height above start (jump)
                    // Once the hull is 1.5 up in a jump, record the mean height of the feet.
                    if (jumping && takeoffFeet[0] < 0 && rise[0] > 1.5) {
                        double sum = 0;
                        int count = 0;
                        for (LegRuntime leg : core.walking()) {
                            if (leg.actualFoot == null) continue;
                            sum += leg.actualFoot.y - groundY;
                            count++;
                        }
                        // If no foot position is known, the value is 0.
                        takeoffFeet[0] = (count == 0) ? 0 : sum / count;
                    }
                                    // Ride readings, only once it has settled.
                                    if (driveTick[0] > 20) {
                        // ride[2] counts the readings. The averages divide by it and fall back to
                        // 0 when it is 0.
                        ride[1] += heightAboveGround(level, sub); ride[2] += 1.0;
                                        ride[3] += noseDown(sub, Direction.SOUTH);
                                        ride[4] += core.heightError; ride[5] += core.stanceCount;
                                    }
                                    steps[1] = core.stepCount;
                            // Turning: the turn the body made this tick, summed; the wrap absorbs crossing the angle's seam.
                            double curYaw = yaw(sub);
                            double frame = wrap(curYaw - turnedAcc[1]);
                            // This starts at tick 3. Before that, spin[0] holds either its
                            // starting 0 or the first frame, which has no earlier frame to compare
                            // with.
                            if (driveTick[0] >  2) spin[1] = Math.max(spin[1], Math.abs(frame - spin[0]));
                            // The turning scenarios measure foot slip from the first drive tick.
                            if (driveTick[0] ==  1) spin[2] = core.skated;
                            spin[0]     = frame;
                            // This adds the same wrapped step as frame.
                            turnedAcc[0] += wrap(curYaw - turnedAcc[1]);
                            turnedAcc[1]  = curYaw;
                            maxLean[0]    = Math.max(maxLean[0], lean(sub));
                                    // Feet that reverse direction from one tick to the next.
                            for (LegRuntime leg : core.walking()) {
                                if (leg.actualFoot == null) continue;
                                // Each leg keeps its last two foot positions, and a reversal needs
                                // both.
                                Vec3[] seen = footTrack.computeIfAbsent(leg, unused -> new Vec3[2]);
                                if (seen[0] != null && seen[1] != null) {
                                    Vec3 before = seen[1].subtract(seen[0]);
                                    Vec3 after = leg.actualFoot.subtract(seen[1]);
                                    // Moves of 0.02 or less are ignored. A negative dot product
                                    // means the foot went back against its last move.
                                    boolean turnedBack = before.length() > 0.02 && after.length() > 0.02 && before.dot(after) < 0;
                                    if (turnedBack) jitter[0]++;
                                    if (turnedBack && leg.state != LegRuntime.State.SWING) jitter[2]++;
                                            // The detail line is logged only when the filter names
                                            // exactly this case.
                                            if (turnedBack && leg.state != LegRuntime.State.SWING
                                            && System.getProperty("let_it_walk.testFilter", "").equals(name)) {
                                        TorbeVia.LOGGER.info("[jitter] {} t={} leg {}/{} grounded={} was=({}, {}, {}) now=({}, {}, {}) foot-anchor=({}, {}, {}) hangLift={} need-swing-in={}",
                                                name, driveTick[0], leg.side, leg.order, leg.grounded,
                                                fmt(before.x), fmt(before.y), fmt(before.z),
                                                fmt(after.x), fmt(after.y), fmt(after.z),
                                                fmt(leg.actualFoot.x - leg.anchor.x), fmt(leg.actualFoot.y - leg.anchor.y), fmt(leg.actualFoot.z - leg.anchor.z),
                                                fmt(leg.hangLift), level.getGameTime() - leg.landedAt);
                                    }
                                    // Counts only leg-ticks that have two earlier positions; this
                                    // is the denominator of the rate.
                                    jitter[1]++;
                                }
                                seen[0] = seen[1];
                                seen[1] = leg.actualFoot;
                            }
                                    // Suspension: how far the hull's height falls short, while a foot supports it.
                                    if (core.stanceCount > 0 && !core.flying) {
                                        // Counted only while a foot supports the hull and it is
                                        // not flying.
                                        heightLag[0] += core.heightError;
                                        heightLag[1] += 1.0;
                                        heightLag[2] = Math.max(heightLag[2], core.heightError);
                                    }
                }).thenIdle(30)
                // (3) still alive: body up, some feet planted, and it did what the scenario asks.
                .thenExecute(() -> {
                    // Released before any check, since a failed check throws and ends the step.
                    forceChunks(level, pad, false);  // release this case's chunks
                    SubLevel sub = find(h, pad);
                    if (sub == null) h.fail(name + ": walker lost");
                    WalkerCoreBlockEntity core = core(level, sub);
                    Vec3  end     = position(sub);
                    double movedXZ  = end.subtract(start[0]).horizontalDistance();
                    double movedY   = end.y - start[0].y;         // negative going down, positive going up
                    double turned = Math.abs(turnedAcc[0]);
                    int    stepsTaken = steps[1] - steps[0];
                    double hullY    = end.y - groundY;          // the hull's COM above the floor
                    int    planted  = planted(core);
                    TorbeVia.LOGGER.info("[gametest] self-hits so far: {}", TerrainProbe.SELF_HITS);
                    int feetMoving = core.walking().size();
                    // The stride is distance times walking feet, minus the feet's drag, per step.
                    // For example, 10 blocks on 4 feet with 4 dragged over 12 steps gives (40 - 4)
                    // / 12 = 3.
                    TorbeVia.LOGGER.info("[gametest] {}: stride {} blocks per step, feet dragged {} of {} blocks they travelled",
                            name, fmt(stepsTaken > 0 ? (movedXZ * feetMoving - (core.skated - skatedAt[0])) / stepsTaken : 0),
                            fmt(core.skated - skatedAt[0]), fmt(movedXZ * feetMoving));
                    TorbeVia.LOGGER.info("[gametest] {}: {} steps, {} feet lost out of reach; planted feet {} blocks from their spot on average (most behind {})",
                            name, stepsTaken, core.lostFooting - lostAt[0],
                            fmt(trail[1] > 0 ? trail[0] / trail[1] : 0), fmt(trail[2]));
                    TorbeVia.LOGGER.info("[gametest] {}: swings last {} ticks and lift {} blocks on average",
                            name, fmt(stepsTaken > 0 ? (core.swingTicksTotal - swingAt[0]) / stepsTaken : 0),
                            fmt(stepsTaken > 0 ? (core.swingHeightTotal - swingAt[1]) / stepsTaken : 0));
                    TorbeVia.LOGGER.info("[gametest] {}: legs came within {} blocks of each other; body swayed up to {} deg",
                            name, legGap[0] == Double.MAX_VALUE ? "-" : fmt(legGap[0]),
                            fmt(Math.toDegrees(motion[0])));
                    // A walker with three or more legs must show at least 0.5 deg of roll, pitch
                    // or yaw motion.
                    if ((scenario == Scenario.WALK || scenario == Scenario.TURN_WALK)
                            && motion[0] < Math.toRadians(0.5)
                            && core.walking().size() >= 3)
                        h.fail(name + ": the body did not move with the gait ("
                                + fmt(Math.toDegrees(motion[0])) + " deg)");
                    TorbeVia.LOGGER.info("[gametest] {}: scrambled {} of {} ticks (urgency up to {}; shove {}, tipping {}, landing {})",
                            name, (int) urgencyTicks[0], driveTicks, fmt(urgencyTicks[1]), causes[1], causes[2], causes[3]);
                    BlockPos power = core.getBlockPos().relative(
                            core.getBlockState().getValue(SimpleFacingBlock.FACING));
                    BlockEntity powerBe = level.getBlockEntity(power);
                    TorbeVia.LOGGER.info("[gametest] {}: core speed {} theoretical {} overstressed {} powered {} input {} | feed {} {}",
                            name, kinetic(level, core).getSpeed(), kinetic(level, core).getTheoreticalSpeed(),
                            kinetic(level, core).isOverStressed(), core.isPowered(), core.input,
                            level.getBlockState(power).getBlock(),
                                powerBe instanceof KineticBlockEntity kbe ? kbe.getSpeed() : null);
                    TorbeVia.LOGGER.info("[gametest] {}: moved {} blocks, climbed {}, turned {} rad, {} steps, {}/{} feet planted, COM {} above floor",
                            name, fmt(movedXZ), fmt(movedY), fmt(turned), stepsTaken, planted, core.legs.size(), fmt(hullY));

                    // LEDGE carves the floor away under it, so the height, lean and planted checks skip it.
                    boolean overLedge = scenario == Scenario.LEDGE;
                    // The COM must stay at least 1 above the floor and the lean under 40 deg,
                    // except on LEDGE.
                    if (!overLedge && hullY < 1) h.fail(name + ": fell over (COM " + fmt(hullY) + " above floor)");
                    if (!overLedge && maxLean[0] > Math.toRadians(40))
                            h.fail(name + ": tipped " + fmt(Math.toDegrees(maxLean[0])) + " deg");
                    TorbeVia.LOGGER.info("[gametest] {}: leaned up to {} deg; hull below its height by {} on average, {} at most",
                            name, fmt(Math.toDegrees(maxLean[0])),
                            fmt(heightLag[0] / Math.max(1.0, heightLag[1])), fmt(heightLag[2]));
                    TorbeVia.LOGGER.info("[gametest] {}: {} steps back against the way it went straight", name, core.backSteps);
                    TorbeVia.LOGGER.info("[gametest] {}: feet turned back {} times in {} leg-ticks ({} a leg-second), {} of them not stepping",
                            name, jitter[0], jitter[1], fmt(20.0 * jitter[0] / Math.max(1, jitter[1])), jitter[2]);
                    // Outside the climbing scenarios the hull must not rise well above its start height.
                    if (scenario != Scenario.STEP && scenario != Scenario.ROUGH && scenario != Scenario.SLOPE
                                    && scenario != Scenario.STEEP && scenario != Scenario.TERRACES2
                                    && scenario != Scenario.TERRACES3 && scenario != Scenario.CLIFFSIDE
                                    && scenario != Scenario.STEEP_HIGH
                                    && hullY > startHeight[0] + 1.5)
                                h.fail(name + ": hull climbed from " + fmt(startHeight[0]) + " to " + fmt(hullY) + " above floor");
                    // Outside the descending and parking scenarios the hull must not sag far below its start height.
                    if (!overLedge && scenario != Scenario.PIT
                            && scenario != Scenario.CLIFF && scenario != Scenario.DOWNHILL
                            && scenario != Scenario.PARK           // parked: the hull sinks, that is the pose
                            && scenario != Scenario.DOWN_STEEP && scenario != Scenario.RUN_DOWN_STEEP
                            && scenario != Scenario.DOWN_CLIFFSIDE
                            && scenario != Scenario.DOWN_BUMPY && scenario != Scenario.DOWN_RUGGED && scenario != Scenario.GALLOP_DOWN_RUGGED
                            && scenario != Scenario.GALLOP_DOWN_BUMPY
                            && hullY < startHeight[0] * 0.65)
                                h.fail(name + ": hull sagged from " + fmt(startHeight[0]) + " to " + fmt(hullY) + " above floor");
                    // The same rule as after settling.
                    if (!overLedge && planted < Math.max(1, core.walking().size() / 2))
                            h.fail(name + ": only " + planted + " feet planted at the end");
                    // DETACH and EXTEND change the limb count on purpose.
                    if (scenario != Scenario.DETACH && scenario != Scenario.EXTEND && core.legs.size() < legCount[0])
                            h.fail(name + ": lost legs on its own: " + core.legs.size() + " of " + legCount[0] + " left");
                    // Scenarios that are meant to step at all must take at least two steps per leg.
                    if (!jumping && scenario != Scenario.PIT && scenario != Scenario.HOLE && scenario != Scenario.LEDGE
                            && scenario != Scenario.MOUNT && scenario != Scenario.IDLE && scenario != Scenario.IDLE_ROUGH
                            && scenario != Scenario.STOP && scenario != Scenario.UNPOWERED && scenario != Scenario.PARK
                            && scenario != Scenario.RAGDOLL && stepsTaken < core.walking().size() * 2)
                            h.fail(name + ": legs barely stepped (" + stepsTaken + " steps)");

                    switch (scenario) {
                        case WALK, REJOIN -> {
                            // BUILT_GIANT must read as 2 legs and 2 arms.
                            if (type == DemoWalkers.Type.BUILT_GIANT && (core.walking().size() != 2 || core.legs.size() != 4))
                                h.fail(name + ": read as " + core.walking().size() + " legs of " + core.legs.size()
                                        + " limbs, not 2 legs and 2 arms");
                            if (type == DemoWalkers.Type.BUILT_GIANT) {
                                TorbeVia.LOGGER.info("[gametest] {}: arms swung {} .. {} deg",
                                        name, fmt(Math.toDegrees(armSwing[1])), fmt(Math.toDegrees(armSwing[0])));
                                if (armSwing[0] < Math.toRadians(8) || armSwing[1] > -Math.toRadians(8))
                                    h.fail(name + ": arms barely swung (" + fmt(Math.toDegrees(armSwing[1]))
                                            + " .. " + fmt(Math.toDegrees(armSwing[0])) + " deg)");
                                TorbeVia.LOGGER.info("[gametest] {}: elbows bent up to {} deg",
                                        name, fmt(Math.toDegrees(elbows[0])));
                                if (elbows[0] < Math.toRadians(8))
                                    h.fail(name + ": the elbows did not bend (" + fmt(Math.toDegrees(elbows[0])) + " deg)");
                            }
                            if (movedXZ < 4) h.fail(name + ": walked only " + fmt(movedXZ) + " blocks");
                            if (!earned.contains("first_step")) h.fail(name + ": the pilot would not get First Step");
                        }
                        case TURN -> { if (turned < 1.2)  h.fail(name + ": turned only "               + fmt(turned) + " rad"); }
                        case STEP -> { if (movedY < 0.6)  h.fail(name + ": did not climb the step (rose "     + fmt(movedY) + ")"); }
                        case FAST, FAST5, RPM_LIMIT -> {
                            // The shaft load must match the gear's share of the walker's weight.
                            int gear = scenario == Scenario.FAST ? 3 : scenario == Scenario.FAST5 ? 4 : 1;
                            // gear is zero-based and shown plus one: FAST is gear 4, FAST5 gear 5,
                            // RPM_LIMIT gear 2. The expected load is 4 × weight × (1 +
                            // GEAR_SPEED[gear]). The peak must match it within 0.1, and the
                            // highest gear used must be exactly this one.
                            double weight = WalkerEnergy.weight(core.totalMass);
                            double expected = 4.0 * weight * (1.0 + WalkerBrain.GEAR_SPEED[gear]);
                            TorbeVia.LOGGER.info("[gametest] {}: moved {} blocks in gear {}, mass {} (weight {}), shaft load up to {} su/rpm (expected {})",
                                    name, fmt(movedXZ), maxGear[0] + 1, fmt(core.totalMass), fmt(weight),
                                    fmt(maxImpact[0]), fmt(expected));
                            if (Math.abs(maxImpact[0] - expected) > 0.1)
                                h.fail(name + ": gear " + (gear + 1) + " loads the shaft with " + fmt(maxImpact[0])
                                        + " su/rpm, not " + fmt(expected));
                            if (maxGear[0] != gear)
                                h.fail(name + ": drove in gear " + (maxGear[0] + 1) + ", not " + (gear + 1));
                            // At 16 rpm, RPM_LIMIT must stay under 35 blocks; the others need at
                            // least 9.
                            if (scenario != Scenario.RPM_LIMIT && movedXZ < 9)
                                h.fail(name + ": top gear covered only " + fmt(movedXZ) + " blocks");
                            if (scenario == Scenario.RPM_LIMIT && movedXZ > 35)
                                h.fail(name + ": at 16 rpm it still covered " + fmt(movedXZ) + " blocks");
                        }
                        case DESCEND -> { if (movedY > -0.6) h.fail(name + ": did not step down the ledge (moved " + fmt(movedY) + " vertically)"); }
                        case ROUGH -> { if (movedXZ < 4) h.fail(name + ": crossed only " + fmt(movedXZ) + " blocks of rough ground"); }
                        case SLOPE -> {
                            if (movedY < 2) h.fail(name + ": climbed only " + fmt(movedY) + " up the hillside");
                            if (core.walking().size() >= 3 && maxLean[0] < Math.toRadians(6))
                                h.fail(name + ": hull stayed level on the hillside (" + fmt(Math.toDegrees(maxLean[0]))
                                        + " deg)");
                        }
                        case DETACH -> {
                            if (core.legs.size() != legCount[0] - 1)
                                h.fail(name + ": " + core.legs.size() + " legs after cutting one of " + legCount[0]);
                            for (LegRuntime leg : core.legs)
                                for (UUID id : leg.built.segments)
                                    if (cutBodies.contains(id)) h.fail(name + ": the cut-off leg is still driven");
                        }
                        case EXTEND -> {
                            if (core.legs.size() != legCount[0] + 1)
                                h.fail(name + ": " + core.legs.size() + " legs after adding one to " + legCount[0]);
                            if (movedXZ < 2) h.fail(name + ": walked only " + fmt(movedXZ) + " blocks after growing a leg");
                        }
                        case DROP -> {
                            // Measured from the fastest single drop seen while it landed.
                            TorbeVia.LOGGER.info("[gametest] {}: fastest fall {} blocks/tick", name, fmt(fall[0]));
                            // Below 0.3 blocks per tick counts as floating down.
                            if (fall[0] < 0.3)
                                h.fail(name + ": fell at only " + fmt(fall[0]) + " blocks/tick (floating down)");
                        }
                        case JUMP, JUMP_CHARGED, JUMP_FORWARD -> {
                            TorbeVia.LOGGER.info("[gametest] {}: jumped {} blocks, moved {}, feet down to {} below the floor",
                                    name, fmt(rise[0]), fmt(movedXZ), fmt(-lowestFoot[0]));
                            // JUMP holds its keys only 3 ticks, so it needs 0.8. The longer holds
                            // need 4, and a jet walker needs 15.
                            if (rise[0] < (scenario == Scenario.JUMP ? 0.8 : 4))
                                h.fail(name + ": jumped only " + fmt(rise[0]) + " blocks");
                            if (type == DemoWalkers.Type.BUILT_JET_SPIDER && rise[0] < 15)
                                h.fail(name + ": a jet jump rose only " + fmt(rise[0]) + " blocks");
                            if (lowestFoot[0] < -0.3)
                                h.fail(name + ": a foot sank " + fmt(-lowestFoot[0]) + " into the floor");
                            if (scenario == Scenario.JUMP_FORWARD && movedXZ < 4)
                                h.fail(name + ": jumped only " + fmt(movedXZ) + " forwards");
                            if (scenario != Scenario.JUMP_FORWARD && movedXZ > 2)
                                h.fail(name + ": a straight jump drifted " + fmt(movedXZ));
                            // The feet must not rise with the hull at takeoff.
                            TorbeVia.LOGGER.info("[gametest] {}: feet {} blocks up as the hull got 1.5 up", name, fmt(takeoffFeet[0]));
                                            // JUMP is left out of the takeoff check.
                                            if (scenario != Scenario.JUMP && takeoffFeet[0] > 1.0)
                                                h.fail(name + ": the feet snapped up with the hull (" + fmt(takeoffFeet[0]) + " blocks up)");
                        }
                        case GALLOP     -> { if (movedXZ < 20) h.fail(name + ": galloped only "   + fmt(movedXZ) + " blocks"); }
                        case PIT -> { if (movedY > -1.5) h.fail(name + ": still held up over the pit (moved " + fmt(movedY) + " vertically)"); }
                        case SWIVEL -> {
                            double turned0 = Math.toDegrees(core.legs.get(0).built.restOffsets[0]);
                            // The offset is stored in radians and compared in degrees, with 0.5
                            // deg of slack.
                            if (Math.abs(turned0 - 30) > 0.5)
                                h.fail(name + ": first swivel rests at " + fmt(turned0) + " deg, not 30");
                            // The hinges below the turned swivel must stay square to the leg's reach.
                            BuiltLeg b0 = core.legs.get(0).built;
                            double[][] axesNow = new double[b0.restOffsets.length][];
                            // forward gets a copy, so the leg's own offsets stay as they are
                            // whatever it does with its argument. axesNow receives one axis per
                            // joint.
                            b0.chain.forward(b0.restOffsets.clone(), axesNow);
                            // reach is the horizontal direction from the first pivot to the
                            // standing foot.
                            Vec3 reach = new Vec3(b0.standFoot[0] - b0.restPivots[0][0], 0,
                                    b0.standFoot[2] - b0.restPivots[0][2]).normalize();
                            for (int joint = 1; joint < axesNow.length; joint++) {
                                // An |axis · reach| above 0.1 means the hinge axis is about 5.7
                                // deg or more off square to the reach.
                                double skew = Math.abs(reach.dot(new Vec3(axesNow[joint][0], axesNow[joint][1], axesNow[joint][2])));
                                if (skew > 0.1)
                                    h.fail(name + ": hinge " + joint + " below the turned swivel is twisted (axis . reach = "
                                            + fmt(skew) + ")");
                            }
                        }
                        case CLIFF, DOWNHILL -> {
                            TorbeVia.LOGGER.info("[gametest] {}: legs found nowhere to step for {} leg-ticks", name, core.blockedTotal);
                            // CLIFF must drop at least 2, and DOWNHILL at least 3.
                            if (movedY > (scenario == Scenario.CLIFF ? -2.0 : -3.0))
                                h.fail(name + ": got down only " + fmt(-movedY) + " blocks");
                        }
                        // Up to one step per limb is allowed while standing still.
                        case IDLE, IDLE_ROUGH -> {
                            // Standing still must not produce a run of steps, even on rough ground.
                            if (stepsTaken > core.legs.size()) h.fail(name + ": took " + stepsTaken + " steps standing still");
                        }
                        case STOP -> {
                            int stepOvershoot = core.stepCount - stopSteps[0];
                            TorbeVia.LOGGER.info("[gametest] {}: {} steps after stopping", name, stepOvershoot);
                            if (stepOvershoot > 0)
                                h.fail(name + ": kept stepping after it stopped (" + stepOvershoot + " steps)");
                        }
                                    case UNPOWERED -> {
                            if (movedXZ > 1) h.fail(name + ": walked " + fmt(movedXZ) + " blocks without rotation at the core");
                        }
                                        case PARK -> {
                                            // Parked, the hull sinks and the feet spread.
                                            double spreadNow = footSpread(core, end);
                                            TorbeVia.LOGGER.info("[gametest] {}: hull {} -> {} above floor, feet spread {} -> {}",
                                                    name, fmt(startHeight[0]), fmt(hullY), fmt(spread[0]), fmt(spreadNow));
                                            // The hull must sink at least 0.5, and the feet must
                                            // spread at least 0.3.
                                            if (hullY > startHeight[0] - 0.5) h.fail(name + ": hull only sank from " + fmt(startHeight[0]) + " to " + fmt(hullY));
                                            if (spreadNow < spread[0] + 0.3)
                                                h.fail(name + ": feet did not spread (" + fmt(spread[0]) + " -> " + fmt(spreadNow) + ")");
                                        }
                        case RAGDOLL -> {
                            if (!ragdollHeld[0])
                                h.fail(name + ": the legs came off when the core was broken");
                            if (core.legs.size() != legCount[0])
                                h.fail(name + ": " + core.legs.size() + " legs after the core went back on, not " + legCount[0]);
                        }
                        case MOUNT -> {
                            // The hip hinge stays mounted as it was, not on the block placed beside it.
                            BlockEntity hbe = level.getBlockEntity(hipHinge[0]);
                            Direction mount = (hbe instanceof LegJointBlockEntity j) ? j.mount() : null;
                            if (mount != Direction.UP)
                                h.fail(name + ": hip hinge moved over to the new block (mounted " + mount + ")");
                            if (core.legs.size() != legCount[0])
                                h.fail(name + ": " + core.legs.size() + " legs after adding a block, not " + legCount[0]);
                        }
                        case GALLOP_TOP -> { if (movedXZ < 46) h.fail(name + ": galloped only "   + fmt(movedXZ) + " blocks in top gear"); }
                        case TO_ARM -> {
                            if (core.walking().size() != 5 || core.legs.size() != 6)
                                h.fail(name + ": " + core.walking().size() + " legs of " + core.legs.size() + " limbs after switching one to an arm, not 5 of 6");
                            if (movedXZ < 4) h.fail(name + ": walked only " + fmt(movedXZ) + " blocks on five legs");
                        }
                                        case POSE -> {
                                            LegRuntime leg = core.walking().get(0);
                                            if (leg.built.standFoot == leg.built.restFoot)
                                                h.fail(name + ": the posed knees did not move the feet");
                                            if (movedXZ < 4) h.fail(name + ": walked only " + fmt(movedXZ) + " blocks with posed knees");
                                        }
                        case STEEP, TERRACES2, TERRACES3, CLIFFSIDE -> {
                            if (movedY < 4) h.fail(name + ": climbed only " + fmt(movedY) + " up the steep hillside");
                        }
                        case STEEP_HIGH -> {
                            TorbeVia.LOGGER.info("[gametest] {}: belly cleared the ground by at least {} blocks", name,
                                    fmt(belly[0]));
                            if (movedY < 4) h.fail(name + ": climbed only " + fmt(movedY) + " with its suspension up");
                            if (belly[0] < 0.1)
                                h.fail(name + ": scraped its belly on the hill (clearance " + fmt(belly[0]) + ")");
                        }
                        case DOWN_STEEP, RUN_DOWN_STEEP, DOWN_CLIFFSIDE, DOWN_BUMPY, DOWN_RUGGED,
                                GALLOP_DOWN_RUGGED, GALLOP_DOWN_BUMPY -> {
                                // The average ride height after tick 20, minus the flat height
                                // taken after settling.
                                double extra = ride[2] > 0 ? ride[1] / ride[2] - ride[0] : 0;   // how much higher it rides than on the flat
                                double pitchDeg = ride[2] > 0 ? Math.toDegrees(ride[3] / ride[2]) : 0;
                                TorbeVia.LOGGER.info("[gametest] {}: hull rode {} blocks higher than on the flat, pitched {} deg nose down on average (height error {}, {} feet planted on average)",
                                        name, fmt(extra), fmt(pitchDeg), fmt(ride[2] > 0 ? ride[4] / ride[2] : 0),
                                        fmt(ride[2] > 0 ? ride[5] / ride[2] : 0));
                                boolean gallopDown = scenario == Scenario.GALLOP_DOWN_RUGGED
                                        || scenario == Scenario.GALLOP_DOWN_BUMPY;
                                // Galloping downhill may ride 2.5 blocks above the flat height;
                                // walking may ride 2.0.
                                if (extra > (gallopDown ? 2.5 : 2.0))
                                        h.fail(name + ": hull rode " + fmt(extra) + " blocks above its height on the flat");
                                TorbeVia.LOGGER.info("[gametest] {}: legs found nowhere to step for {} leg-ticks, let go {} times, stepped into the air {} times",
                                        name, core.blockedTotal, core.letGo, core.airSteps);
                                // DOWN_RUGGED must get down 4 blocks, the others 8.
                                double minDy = (scenario == Scenario.DOWN_RUGGED) ? -4.0 : -8.0;
                                if (movedY > minDy) h.fail(name + ": got down only " + fmt(-movedY) + " blocks");
                                if (core.blockedTotal > 150)
                                    h.fail(name + ": legs kept finding nowhere to step (" + core.blockedTotal + " leg-ticks)");
                        }
                        case HOLE -> {
                            // One leg over an open hole: the body must lean towards that leg.
                            Vec3 hipG = sub.logicalPose().transformPosition(holeLeg[0].hipLocal(core.getBlockPos()));
                            // The direction along the ground from the hull's centre to that leg's
                            // hip.
                            Vec3 dir = new Vec3(hipG.x - end.x, 0, hipG.z - end.z).normalize();  // toward that leg
                            Vector3d up = sub.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
                            // asin of the up vector's component along that direction is the lean
                            // toward the leg. The clamp keeps rounding from pushing asin out of
                            // its range. An up vector tilted 0.07 toward the leg reads about 4
                            // deg.
                            double towardLeg = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, up.x * dir.x + up.z * dir.z))));
                            TorbeVia.LOGGER.info("[gametest] {}: leaned {} deg towards the leg over the hole (grounded {})",
                                    name, fmt(towardLeg), holeLeg[0].grounded);
                            if (towardLeg < 4)
                                h.fail(name + ": leaned only " + fmt(towardLeg) + " deg towards the leg with nothing under it");
                        }
                                        case TURN_STOP, TURN_FAST, TURN_WALK -> {
                            // spin[1] is in rad per tick per tick. With 20 ticks a second,
                            // multiplying by 400 gives per second squared, so 0.01 rad/tick² is
                            // about 229 deg/s², over the 200 limit.
                            double yawDegPerSecond2 = Math.toDegrees(spin[1]) * 400;    // per tick^2 to per second^2
                            double skated = core.skated - spin[2];                  // blocks the feet slid while it turned
                            TorbeVia.LOGGER.info("[gametest] {}: turned {} rad, sharpest turn-rate change {} deg/s^2, feet slipped {} blocks",
                                    name, fmt(turned), fmt(yawDegPerSecond2), fmt(skated));
                            if (turned < 0.8) h.fail(name + ": turned only " + fmt(turned) + " rad");
                                            if (yawDegPerSecond2 > 200)
                                                h.fail(name + ": the turn rate jumped by " + fmt(yawDegPerSecond2) + " deg/s^2");
                                            if (skated > 8)
                                                h.fail(name + ": feet slid " + fmt(skated) + " blocks while turning");
                        }
                        case LEDGE -> {
                            Vector3d up = sub.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
                            // The tilt is the angle between the hull's up and world up.
                            double tilt = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, up.y))));
                            TorbeVia.LOGGER.info("[gametest] {}: tilted {} deg (most {}), moved {} vertically",
                                    name, fmt(tilt), fmt(Math.toDegrees(maxLean[0])), fmt(movedY));
                            // Passes if all walking legs but one (and at least 2) are planted, or
                            // if the hull dropped 2 or more.
                            if (planted < Math.max(2, core.walking().size() - 1) && movedY > -2)
                                h.fail(name + ": hovered on one side's legs (" + planted + " feet down, tilt " + fmt(tilt)
                                        + ", height change " + fmt(movedY) + ")");
                        }
                        default -> { }
                    }
                }).thenSucceed();
    }

    // ------------------------------------------------------------ helpers

    /** Mean horizontal distance of the grounded feet from {@code centre}. */
    private static double footSpread(WalkerCoreBlockEntity core, Vec3 centre) {
        double sum = 0.0;
        int n = 0;
        for (LegRuntime leg : core.legs) {
            if (!leg.grounded) {
                continue;
            }
            sum += Math.hypot(leg.anchor.x - centre.x, leg.anchor.z - centre.z);
            n++;
        }
        // With no grounded legs this returns 0, so a result of 0 can also mean that nothing is
        // planted.
        return n == 0 ? 0.0 : sum / n;
    }

    /** Number of walking legs that are grounded and in stance. */
    private static int planted(WalkerCoreBlockEntity core) {
        int n = 0;
        for (LegRuntime leg : core.walking()) {
            if (leg.grounded && leg.state == LegRuntime.State.STANCE) {
                n++;
            }
        }
        return n;
    }

    /** Forces (or releases) the chunks around the pad and along the walking direction. */
    private static void forceChunks(ServerLevel level, BlockPos pad, boolean force) {
        // Block coordinates become chunk coordinates by shifting right 4, which floors negatives
        // too: x = -45 gives chunk -3. The range is ±40 blocks on X and -40 to +130 blocks on Z.
        for (int cx = (pad.getX() - 40) >> 4; cx <= (pad.getX() + 40) >> 4; cx++) {
            for (int cz = (pad.getZ() - 40) >> 4; cz <= (pad.getZ() + 130) >> 4; cz++) {
                level.setChunkForced(cx, cz, force);
            }
        }
    }

    /** The first sub-level near the pad that carries a walker core, if any. */
    @Nullable
    private static SubLevel find(GameTestHelper h, BlockPos pad) {
        // Returns the first match in iteration order, even if more than one sub-level carries a
        // core.
        BoundingBox3d box = new BoundingBox3d(pad.getX() - 30, pad.getY() - 4, pad.getZ() - 30, pad.getX() + 30,
                pad.getY() + 40, pad.getZ() + 140);
        for (SubLevel s : Sable.HELPER.getAllIntersecting(h.getLevel(), box)) {
            if (WalkerTracker.coreOf(s) != null) {
                return s;
            }
        }
        return null;
    }

    /** Kicks the creative motor in front of the core if it has a speed set but is not turning. */
    private static void startMotor(ServerLevel level, WalkerCoreBlockEntity core) {
        if (level.getBlockEntity(core.getBlockPos()
                .relative(core.getBlockState().getValue(SimpleFacingBlock.FACING))) instanceof CreativeMotorBlockEntity motor
                && (motor.getSpeed() == 0.0F && motor.generatedSpeed.getValue() != 0)) {
            motor.updateGeneratedRotation();
        }
    }

    private static WalkerCoreBlockEntity hubOf(WalkerCoreBlockEntity core) {
        return core instanceof AllayVesselBlockEntity v && v.bigCordHub() != null ? v.bigCordHub() : core;
    }

    @Nullable
    private static WalkerCoreBlockEntity core(ServerLevel level, SubLevel sub) {
        BlockPos pos = WalkerTracker.coreOf(sub);
        return pos != null ? WalkerCoreBlockEntity.at(level, pos) : null;
    }

    private static KineticWalkerCoreBlockEntity kinetic(ServerLevel level, WalkerCoreBlockEntity core) {
        // Throws ClassCastException if the block entity at the core's position is not kinetic.
        return (KineticWalkerCoreBlockEntity) level.getBlockEntity(core.getBlockPos());
    }

    private static Vec3 position(SubLevel sub) {
        Vector3d p = sub.logicalPose().position();
        return new Vec3(p.x(), p.y(), p.z());
    }

    /** Heading of the sub-level's local +X axis around the vertical. */
    private static double yaw(SubLevel sub) {
        Vector3d x = sub.logicalPose().orientation().transform(new Vector3d(1.0, 0.0, 0.0));
        // Positive when local +X turns from world +X toward -Z. An axis mapped to (0, 0, -1) gives
        // atan2(1, 0) = pi/2.
        return Math.atan2(-x.z, x.x);
    }

    private static double heightAboveGround(ServerLevel level, SubLevel sub) {
        Vec3 c = position(sub);
        TerrainProbe.Ground g = TerrainProbe.down(level, c, 40.0, sub);
        // Returns 0 when no ground is found within 40 blocks below the centre.
        return g == null ? 0.0 : c.y - g.point().y;
    }

    /** Pitch of the {@code forward} axis below horizontal, in radians. */
    private static double noseDown(SubLevel sub, Direction forward) {
        Vector3d f = sub.logicalPose().orientation()
                .transform(new Vector3d(forward.getStepX(), 0.0, forward.getStepZ()));
        // Clamped because rounding can push the component just past ±1, where asin returns NaN.
        return Math.asin(Math.max(-1.0, Math.min(1.0, -f.y)));
    }

    /** Angle between the sub-level's up axis and world up, in radians. */
    private static double lean(SubLevel sub) {
        Vector3d up = sub.logicalPose().orientation().transform(new Vector3d(0.0, 1.0, 0.0));
        // Same clamp as noseDown; acos of a value just over 1 would return NaN.
        return Math.acos(Math.max(-1.0, Math.min(1.0, up.y)));
    }

    /** Wraps an angle into [-pi, pi]. */
    private static double wrap(double a) {
        // Loops rather than a single step, so any multiple of 2*pi is removed: 3.5*pi becomes
        // 1.5*pi, then -0.5*pi.
        while (a > Math.PI) {
            a -= 2 * Math.PI;
        }
        while (a < -Math.PI) {
            a += 2 * Math.PI;
        }
        return a;
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
