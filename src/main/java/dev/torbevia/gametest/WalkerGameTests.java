package dev.torbevia.gametest;

import dev.torbevia.demo.DemoWalkers;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/*
 * Game test entry points that each run a walker scenario in the shared arena,
 * in their own batch and arena slot.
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
}
