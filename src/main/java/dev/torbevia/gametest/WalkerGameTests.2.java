package dev.torbevia.gametest;

import com.simibubi.create.content.processing.recipe.ProcessingRecipe;
import com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.WalkerAdvancements;
import dev.torbevia.content.JetFootBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerTracker;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.joml.Vector3d;

/**
 * Templates such as walker_arena are looked up without the class-name prefix.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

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
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 1; y < 30; y++) {
                    level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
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
                        for (LegRuntime head : core.walking()) {
                            if (head.actualFoot != null) {
                                low = Math.min(low, head.actualFoot.y - groundY);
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
                    for (LegRuntime head : core.walking()) {
                        if (head.grounded) grounded++;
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
                        for (LegRuntime head : core.walking()) {
                            if (head.actualFoot != null) {
                                lowest[0] = Math.min(lowest[0], head.actualFoot.y * core.frameScale - lowFloor);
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
}
