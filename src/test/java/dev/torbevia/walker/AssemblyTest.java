/*
 * Tests click-driven walker assembly. An empty-handed click on a core starts a show, and on the
 * eighth tick that show lifts the build into one hull body plus one body per leg segment. Later
 * clicks park, unpark, or split a folded walker. Because the built block turns to air, the helpers
 * find a core again by projecting each core's plot position out of its sub-level and matching it
 * against the built position. The last test pads a spider to 500 or 501 blocks to check the
 * Colossus threshold.
 */
package dev.torbevia.walker;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.TorbeVia;
import dev.torbevia.WalkerAdvancements;
import dev.torbevia.content.CordLinks;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.demo.StandaloneWalkers;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** Assembly by a click, park and split, the Colossus advancement. */
class AssemblyTest {
    static final StandIn GAME = Sandbox.game();

    /** An empty-handed right click on the block; what the clicker was told, or null. */
    static String click(ServerPlayer player, BlockPos pos) {
        // Counting the messages before the click separates a new reply from older ones, so null
        // means the click said nothing.
        int seen = player.messages.size();
        Sandbox.use(player, ItemStack.EMPTY, pos, Direction.UP);
        return player.messages.size() > seen ? player.messages.get(player.messages.size() - 1).getString() : null;
    }

    static String click(BlockPos pos) {
        return click(GAME.player, pos);
    }

    static Set<UUID> bodies() {
        Set<UUID> ids = new HashSet<>();
        // Takes a snapshot of every sub-level id; tests compare snapshots taken before and after
        // assembly to find the bodies that were made.
        for (SubLevel s : SubLevelContainer.getContainer(GAME.level).getAllSubLevels()) ids.add(s.getUniqueId());
        return ids;
    }

    /** The core now standing, through its body's pose if it has one, where the block at {@code built} stood. */
    static WalkerCoreBlockEntity coreAt(BlockPos built) {
        for (BlockEntity be : GAME.level.blockEntities()) {
            WalkerCoreBlockEntity c = WalkerCoreBlockEntity.of(be);
            // A core counts as a match when its projected centre lies within 1e-6 of the built
            // block's centre, which allows for rounding in the pose.
            if (c != null && Sable.HELPER.projectOutOfSubLevel(GAME.level,
                    Vec3.atCenterOf(c.getBlockPos())).distanceTo(Vec3.atCenterOf(built)) < 1e-6) return c;
        }
        return null;
    }

    /** The assembled core now standing where the block at {@code built} stood. */
    static WalkerCoreBlockEntity assembled(BlockPos built) {
        WalkerCoreBlockEntity c = coreAt(built);
        // coreAt also finds unassembled cores, which the refusal test needs; this variant filters
        // them out.
        return c != null && c.isAssembled() ? c : null;
    }

    /** Clicks the block and lets the show run; the core that assembled. */
    static WalkerCoreBlockEntity clickAndShow(BlockPos at) {
        assertNull(click(at), "the show starts without a word");
        // Eight ticks are enough, because the first test shows the lift happening on the eighth
        // tick after the click.
        Sandbox.ticks(GAME, 8);
        return assembled(at);
    }

    static String last() {
        return GAME.player.messages.get(GAME.player.messages.size() - 1).getString();
    }

    @Test
    void aClickOnTheCoreRunsTheShowThenMakesAHullAndOneBodyPerLegSegment() {
        BlockPos spot = Sandbox.spot();
        BlockPos at = DemoWalkers.place(GAME.level, spot, Direction.NORTH, DemoWalkers.Type.BUILT_SPIDER, spot.getY());
        assertNull(click(at));
        assertEquals("Cannot assemble: already assembling", click(at));
        // After seven ticks the core block is still in place. The snapshot is taken just before
        // the eighth tick, which does the lift and sends the reply.
        Sandbox.ticks(GAME, 7);
        assertSame(ModContent.WALKER_CORE.get(), GAME.level.getBlockState(at).getBlock(), "nothing is lifted while the parts light up");
        Set<UUID> before = bodies();
        GAME.tick();
        assertEquals("Walker assembled: 6 legs, 109 blocks", last());

        WalkerCoreBlockEntity core = assembled(at);
        assertNotNull(core);
        assertTrue(GAME.level.getBlockState(at).isAir());
        // The hull is the sub-level that now contains the core's plot position.
        UUID hull = Sable.HELPER.<SubLevel>getContaining(GAME.level, core.getBlockPos()).getUniqueId();
        Set<UUID> made = bodies();
        made.removeAll(before);
        // 19 new bodies: one hull, plus six legs with three segments each.
        assertEquals(1 + 6 * 3, made.size(), "a hull and three segments per leg");
        Set<UUID> segments = new HashSet<>();
        for (LegRuntime leg : core.legs) {
            assertEquals(3, leg.built.joints.size());
            UUID parent = hull;
            // The joints form a chain. Joint k has the previous segment as its parent (the hull
            // when k is 0) and segment k as its child, so each joint carries the next segment
            // outward.
            for (int k = 0; k < 3; k++) {
                BuiltLeg.Joint joint = leg.built.joints.get(k);
                assertEquals(parent, joint.parent);
                assertEquals(leg.built.segments.get(k), joint.child);
                parent = joint.child;
            }
            segments.addAll(leg.built.segments);
        }
        // No other body was made: the new ids are exactly the segments plus the hull.
        assertEquals(made, union(segments, hull));
        assertTrue(core.legs.stream().allMatch(l -> l.grounded), "every foot stands on the floor");
        // Counts the joint block entities whose child is one of the segments; six legs times three
        // joints gives 18.
        long driven = GAME.level.blockEntities().stream()
                .filter(be -> be instanceof LegJointBlockEntity j && segments.contains(j.child())).count();
        assertEquals(18, driven, "every joint block names the body it carries");
    }

    static Set<UUID> union(Set<UUID> a, UUID b) {
        Set<UUID> out = new HashSet<>(a);
        out.add(b);
        return out;
    }

    @Test
    void aCoreWithNothingToWalkOnIsRefusedInChat() {
        BlockPos at = Sandbox.spot();
        GAME.level.setBlock(at, ModContent.WALKER_CORE.get().defaultBlockState(), 3);
        // A casing with no legs under it is refused on the click, and even after ten ticks the
        // core is not assembled and not inside any body.
        GAME.level.setBlock(at.above(), ModContent.KLAXIUM_CASING.get().defaultBlockState(), 3);
        assertEquals("Cannot assemble: 0 walking legs, a walker needs legs with feet", click(at));
        Sandbox.ticks(GAME, 10);
        assertFalse(coreAt(at).isAssembled());
        assertNull(Sable.HELPER.getContaining(GAME.level, at));
    }

    @Test
    void aClickOnTheConnectorAssemblesTheLegsItsCordsLeadTo() {
        BlockPos hub = StandaloneWalkers.placeSpider(GAME.level, Sandbox.spot(), Direction.NORTH, false, false,
                StandaloneWalkers.Core.CONNECTOR);
        WalkerCoreBlockEntity connector = clickAndShow(hub);
        assertEquals(6, connector.legs.size());
        // This connector-cored spider reports 106 blocks, compared with the 109 of the
        // BUILT_SPIDER demo.
        assertEquals("Walker assembled: 6 legs, 106 blocks", last());

        BlockPos cut = StandaloneWalkers.placeSpider(GAME.level, Sandbox.spot(), Direction.NORTH, false, false,
                StandaloneWalkers.Core.CONNECTOR);
        // Cutting cord 0 drops the count to 5 legs, but the block count stays 106, because the
        // unlinked leg is lifted with the hull.
        CordLinks.cut(GAME.level.getBlockEntity(cut), 0);
        assertEquals(5, clickAndShow(cut).legs.size(), "a leg no cord leads to rides on the hull");
        assertEquals("Walker assembled: 5 legs, 106 blocks", last());
    }

    @Test
    void anAssembledCoreParksAndUnparksAndAFoldedWalkerSplitsByClickOrOnItsOwn() {
        BlockPos spot = Sandbox.spot();
        WalkerCoreBlockEntity core = clickAndShow(DemoWalkers.place(GAME.level, spot, Direction.NORTH,
                DemoWalkers.Type.BUILT_SPIDER, spot.getY()));
        BlockPos plot = core.getBlockPos();
        // Clicking the plot of an assembled core toggles parked, and the reply names the new
        // state.
        assertEquals("Parked", click(plot));
        assertTrue(core.parked);
        assertEquals("Unparked", click(plot));
        assertFalse(core.parked);

        ServerSubLevel hull = (ServerSubLevel) Sable.HELPER.getContaining(GAME.level, plot);
        // The segment ids of leg 0 are kept so the test can show afterwards that the split made
        // new bodies.
        List<UUID> old = core.legs.get(0).built.segments;
        // fold empties core.legs and sets folded; the next click splits the walker back into six
        // legs.
        WalkerFold.fold(core, GAME.level, hull);
        assertTrue(core.legs.isEmpty() && core.folded);
        assertEquals("Split into 6 legs", click(plot));
        assertEquals(6, core.legs.size());
        // A tick has to pass before the emptied leg bodies are removed.
        GAME.tick();
        assertNull(SubLevelContainer.getContainer(GAME.level).getSubLevel(old.get(0)), "the emptied leg bodies are gone");
        assertFalse(core.legs.get(0).built.segments.contains(old.get(0)), "fresh bodies");

        WalkerFold.fold(core, GAME.level, hull);
        // Folded again and left alone, the hull splits within two ticks without any click.
        Sandbox.ticks(GAME, 2);
        assertEquals(6, core.legs.size(), "a folded hull splits on its own");
        assertFalse(core.folded);

        // a whole unassembled walker lifted as one body splits too, a lone core in a body does not
        BlockPos whole = Sandbox.spot();
        BlockPos at = DemoWalkers.place(GAME.level, whole, Direction.NORTH, DemoWalkers.Type.BUILT_SPIDER, whole.getY());
        // The box reaches 7 blocks either side east-west, 5 either side north-south and 8 up,
        // enough to hold the whole spider in one body, which the core then splits into its legs.
        oneBody(whole.offset(-7, 0, -5), whole.offset(7, 8, 5));
        Sandbox.ticks(GAME, 3);
        assertEquals(6, coreAt(at).legs.size());
        BlockPos lone = Sandbox.spot();
        GAME.level.setBlock(lone, ModContent.WALKER_CORE.get().defaultBlockState(), 3);
        // A lone core lifted into a body has no legs to split, so clicking it answers Already
        // assembled.
        oneBody(lone, lone);
        Sandbox.ticks(GAME, 3);
        assertEquals("Already assembled", click(coreAt(lone).getBlockPos()));
    }

    /** Lifts every block in the box into one sub-level, as a walker pasted or moved whole arrives. */
    static void oneBody(BlockPos from, BlockPos to) {
        List<BlockPos> blocks = new ArrayList<>();
        // Air is skipped, and each position is copied with immutable because betweenClosed reuses
        // a single mutable position.
        for (BlockPos p : BlockPos.betweenClosed(from, to)) if (!GAME.level.getBlockState(p).isAir()) blocks.add(p.immutable());
        // The first non-air block is passed as the anchor, so the box must hold at least one block
        // or get(0) throws.
        SubLevelAssemblyHelper.assembleBlocks(GAME.level, blocks.get(0), blocks,
                new BoundingBox3i(from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ()));
    }

    @Test
    void anAssemblyOfMoreThan500BlocksMakesTheClickerAColossusAndExactly500DoesNot() {
        // A second player is needed because the first may already hold Colossus from the 500-block
        // run, and award only tells whether the criterion was newly given.
        ServerPlayer second = new ServerPlayer(GAME.server, GAME.level, new GameProfile(UUID.randomUUID(), "Second"));
        assertFalse(colossus(GAME.player, 500));
        assertTrue(colossus(second, 501));
    }

    /** Clicks a spider padded to {@code blocks}; whether the clicker holds Colossus afterwards. */
    static boolean colossus(ServerPlayer player, int blocks) {
        BlockPos spot = Sandbox.spot();
        BlockPos at = DemoWalkers.place(GAME.level, spot, Direction.NORTH, DemoWalkers.Type.BUILT_SPIDER, spot.getY());
        // pad is the number of casings added on top of the spider's 109 blocks: 391 for 500 and
        // 392 for 501.
        int pad = blocks - 109;
        // Casings fill layers 5 wide in x and 9 deep in z, 45 per layer, starting one block above
        // the core and shifted 2 in z, until pad reaches 0. For 391, that is 8 full layers plus 31
        // more.
        for (int y = 1; pad > 0; y++)
            for (int x = -2; x <= 2 && pad > 0; x++)
                for (int z = -4; z <= 4 && pad > 0; z++, pad--)
                    GAME.level.setBlock(at.offset(x, y, z + 2), ModContent.KLAXIUM_CASING.get().defaultBlockState(), 3);
        assertNull(click(player, at));
        Sandbox.ticks(GAME, 8);
        // The reported block count must equal the target exactly, which proves that every casing
        // joined the walker.
        assertEquals("Walker assembled: 6 legs, " + blocks + " blocks", player.messages.get(player.messages.size() - 1).getString());
        // The Colossus advancement is looked up by id under the mod's namespace.
        var advancement = GAME.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath(TorbeVia.MODID, "colossus"));
        // award answers false when the criterion was already given
        return !player.getAdvancements().award(advancement, WalkerAdvancements.CRITERION);
    }
}
