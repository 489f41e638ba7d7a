/*
 * Drives the mod's items through the entry points a player triggers, then checks block-entity
 * state, stack counts and chat messages. Those entry points are block clicks through the server
 * game mode, air use, link payloads sent to the server, entity-interact events and creative tab
 * building. Every test shares one game and its single player, so helpers such as click move that
 * player and replace its main-hand item on each call. Cord and link results are read back through
 * CordLinks, not through the items. Sneaking is the one player state a test leaves set, and
 * standUp clears it.
 */
package dev.torbevia.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.network.LinkPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredBlock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/** The mod's items used as a player uses them. */
class ItemsTest {
    /**
     * Static, so every test in the class works on the same level and the same player; each test
     * takes its block positions from Sandbox.spot().
     */
    static final StandIn game = Sandbox.game();

    /**
     * JUnit runs this after every test, failed ones included, so a test that fails while sneaking
     * cannot leave the next test's clicks read as sneak-clicks.
     */
    @AfterEach
    void standUp() {
        game.player.setShiftKeyDown(false);
    }

    /** A right click with the stack on the block-local point of the block, from 2.5 blocks away. */
    static InteractionResult click(ItemStack stack, BlockPos pos, Vec3 local, Direction face) {
        // The used stack and the main-hand stack are one object, so what the item writes onto it
        // (count, held cord end) stays visible to the test between clicks.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Centres the player on the block's column, level with its bottom and 2.5 blocks to the
        // north (negative z). For example, pos (10, 64, 10) puts the player at (10.5, 64, 7.5).
        game.player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() - 2.5);
        // The hit point is the block's lower corner plus the local offset, so local (0.5, 1.06,
        // 0.5) lands 0.06 above the centre of the top face; the final false marks the hit as not
        // inside the block.
        BlockHitResult hit = new BlockHitResult(Vec3.atLowerCornerOf(pos).add(local), face, pos, false);
        return game.player.gameMode.useItemOn(game.player, game.level, stack, InteractionHand.MAIN_HAND, hit);
    }

    static InteractionResult clickPort(ItemStack stack, BlockPos pos, int port) {
        // Aims at a port by taking its face point from CordLinks' port array for the block entity.
        // The reported face is always UP, whatever side the port sits on, and a port index past
        // the array length throws.
        return click(stack, pos, CordLinks.ports(game.level.getBlockEntity(pos))[port].face(), Direction.UP);
    }

    static void place(BlockPos pos, DeferredBlock<?> block) {
        // Flag 3 both updates neighbours and sends the change to clients, so the new block entity
        // exists when the test reads it back.
        game.level.setBlock(pos, block.get().defaultBlockState(), 3);
    }

    static String last() {
        List<Component> m = game.player.messages;
        // Returns an empty string rather than throwing when nothing has been said yet, so a
        // missing message fails as an ordinary mismatch.
        return m.isEmpty() ? "" : m.get(m.size() - 1).getString();
    }

    static String text(String key) {
        // Resolves the key to its current text, so assertions compare rendered messages without
        // hard-coding their wording.
        return Component.translatable(key).getString();
    }

    static void breakBlock(BlockPos pos) {
        BlockState state = game.level.getBlockState(pos);
        // Mimics a player break in two steps: playerWillDestroy runs while the state is still in
        // place, then removeBlock clears it with isMoving false. Any cord or link items found
        // afterwards come from the block's own break code, not from this helper.
        state.getBlock().playerWillDestroy(game.level, pos, state, game.player);
        game.level.removeBlock(pos, false);
    }

    static List<ItemEntity> drops(BlockPos pos) {
        // inflate(1) grows the block's cube by one on every side, so drops are searched in the
        // 3x3x3 box around it.
        return game.level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
    }

    @Test
    void cordCarriesAnEndOverAnAnchorToASecondPortAndBreakingAPortDropsIt() {
        BlockPos hub = Sandbox.spot(), anchor = hub.east(), joint = hub.east(2);
        place(hub, ModContent.CONNECTOR_BLOCK);
        place(anchor, ModContent.CORD_ANCHOR);
        place(joint, ModContent.LEG_JOINT);
        ItemStack cord = new ItemStack(ModContent.CORD.get(), 3);
        clickPort(cord, hub, 3);
        assertEquals(new CordItem.Held(hub, 3, true), CordItem.held(cord));
        click(cord, anchor, new Vec3(0.5, 0.5, 0.5), Direction.UP);
        clickPort(cord, joint, 0);
        assertNull(CordItem.held(cord));
        // Three less one: a finished run costs a single cord even when it passes an anchor.
        assertEquals(2, cord.getCount());
        var h = game.level.getBlockEntity(hub);
        var j = game.level.getBlockEntity(joint);
        // Both ends carry the same UUID, which is how two block entities are known to share one
        // cord.
        UUID id = CordLinks.cord(h, 3);
        assertNotNull(id);
        assertEquals(id, CordLinks.cord(j, 0));
        assertEquals(List.of(((CordAnchorBlockEntity) game.level.getBlockEntity(anchor)).id()), CordLinks.path(h, 3));

        breakBlock(joint);
        // Breaking one end also clears the other end's port, and the cord comes back as a dropped
        // item.
        assertNull(CordLinks.cord(h, 3));
        assertTrue(drops(joint).stream().anyMatch(e -> e.getItem().is(ModContent.CORD.get())));
    }

    @Test
    void cordRulesRefuseHubToHubAndJointToJointButSneakCutsAndAirDrops() {
        BlockPos a = Sandbox.spot(), b = a.east(2), j1 = a.south(2), j2 = j1.east(2);
        place(a, ModContent.CONNECTOR_BLOCK);
        place(b, ModContent.CONNECTOR_BLOCK);
        place(j1, ModContent.LEG_JOINT);
        place(j2, ModContent.LEG_JOINT);
        ItemStack cord = new ItemStack(ModContent.CORD.get(), 5);
        clickPort(cord, a, 0);
        clickPort(cord, b, 0);
        // refused: the click starts a new end at b instead
        assertNull(CordLinks.cord(game.level.getBlockEntity(a), 0));
        assertEquals(b, CordItem.held(cord).pos());
        clickPort(cord, j1, 0);
        assertNotNull(CordLinks.cord(game.level.getBlockEntity(j1), 0));
        // two joints tie only through an outlet: j2's port 1 is no outlet, j1's port 1 is one
        clickPort(cord, j2, 1);
        clickPort(cord, j1, 0);
        assertNull(CordLinks.cord(game.level.getBlockEntity(j2), 1));
        clickPort(cord, j2, 1);
        clickPort(cord, j1, 1);
        assertNotNull(CordLinks.cord(game.level.getBlockEntity(j2), 1));
        // Five less the two finished cords (b to j1, then j2 to j1 through j1's outlet); refused
        // clicks and started ends cost nothing.
        assertEquals(3, cord.getCount());

        // While sneaking, a click on a port that carries a cord cuts it at both ends instead of
        // starting a new end, as the check on b's port shows.
        game.player.setShiftKeyDown(true);
        clickPort(cord, j1, 0);
        assertNull(CordLinks.cord(game.level.getBlockEntity(b), 0));
        assertNull(CordLinks.cord(game.level.getBlockEntity(j1), 0));
        game.player.setShiftKeyDown(false);

        clickPort(cord, a, 1);
        // useItem is the no-block path; afterwards the stack holds no end, so a later port click
        // starts fresh.
        game.player.gameMode.useItem(game.player, game.level, cord, InteractionHand.MAIN_HAND);
        assertNull(CordItem.held(cord));
    }

    @Test
    void bigPortsTieOnlyAVesselToAConnector() {
        BlockPos a = Sandbox.spot(), b = a.east(2), v = a.south(2);
        place(a, ModContent.CONNECTOR_BLOCK);
        place(b, ModContent.CONNECTOR_BLOCK);
        place(v, ModContent.ALLAY_VESSEL);
        ItemStack cord = new ItemStack(ModContent.CORD.get(), 4);
        // A point just above the top face picks the block's big port, as the held port check
        // shows.
        Vec3 top = new Vec3(0.5, 1.06, 0.5);
        click(cord, a, top, Direction.UP);
        assertEquals(CordLinks.BIG_PORT, CordItem.held(cord).port());
        click(cord, b, top, Direction.UP);
        assertNull(CordLinks.cord(game.level.getBlockEntity(a), CordLinks.BIG_PORT));
        click(cord, v, top, Direction.UP);
        assertNotNull(CordLinks.cord(game.level.getBlockEntity(v), CordLinks.BIG_PORT));
        // The cord joins b, not a: the refused click on b replaced the held end, as in the
        // hub-to-hub case.
        assertEquals(CordLinks.cord(game.level.getBlockEntity(b), CordLinks.BIG_PORT),
                CordLinks.cord(game.level.getBlockEntity(v), CordLinks.BIG_PORT));
    }

    @Test
    void amethystLinkSetsAFreePortRefusesABusyOneAndDropsWhenItsBlockBreaks() {
        BlockPos hub = Sandbox.spot(), joint = hub.east(2);
        place(hub, ModContent.CONNECTOR_BLOCK);
        place(joint, ModContent.LEG_JOINT);
        var h = game.level.getBlockEntity(hub);
        ItemStack links = new ItemStack(ModContent.AMETHYST_LINK.get(), 3);
        // One link placed: three becomes two, and the port reports linked.
        clickPort(links, hub, 5);
        assertTrue(CordLinks.linked(h, 5));
        assertEquals(2, links.getCount());
        // A second link on the same port is refused with the busy message and costs nothing.
        clickPort(links, hub, 5);
        assertEquals(text("let_it_walk.link.port_busy"), last());
        assertEquals(2, links.getCount());
        // a linked port takes no cord
        ItemStack cord = new ItemStack(ModContent.CORD.get());
        clickPort(cord, hub, 5);
        assertEquals(text("let_it_walk.link.port_linked"), last());
        assertNull(CordItem.held(cord));

        // A joint port takes a link just as a connector port does; breaking the joint then drops
        // that link.
        clickPort(links, joint, 0);
        assertTrue(CordLinks.linked(game.level.getBlockEntity(joint), 0));
        breakBlock(joint);
        assertTrue(drops(joint).stream().anyMatch(e -> e.getItem().is(ModContent.AMETHYST_LINK.get())));
    }

    @Test
    void kammertonJoinsTwoLinkedPortsPartsThemAgainAndALinkInHandTakesItsLinkBack() {
        BlockPos hub = Sandbox.spot(), joint = hub.east(3), other = hub.west(3);
        place(hub, ModContent.CONNECTOR_BLOCK);
        place(joint, ModContent.LEG_JOINT);
        place(other, ModContent.CONNECTOR_BLOCK);
        ItemStack links = new ItemStack(ModContent.AMETHYST_LINK.get(), 3);
        // All three links are spent here, so the links stack is empty when the fork replaces it in
        // hand.
        clickPort(links, hub, 2);
        clickPort(links, joint, 0);
        clickPort(links, other, 2);
        var h = game.level.getBlockEntity(hub);
        var j = game.level.getBlockEntity(joint);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.AMETHYST_KAMMERTON.get()));
        // The payload is handled before sendToServer returns in this game, which the message check
        // right after relies on. The leading false selects the two-port form; the true form
        // further down names one port only.
        PacketDistributor.sendToServer(new LinkPayload(false, hub, 2, joint, 0));
        assertEquals(text("let_it_walk.link.joined"), last());
        assertNotNull(CordLinks.cord(h, 2));
        assertEquals(CordLinks.cord(h, 2), CordLinks.cord(j, 0));
        // The same pair in the other order toggles: the ports are already joined, so this parts
        // them.
        PacketDistributor.sendToServer(new LinkPayload(false, joint, 0, hub, 2));
        assertEquals(text("let_it_walk.link.parted"), last());
        assertNull(CordLinks.cord(h, 2));
        PacketDistributor.sendToServer(new LinkPayload(false, hub, 2, other, 2));
        // A refused join replies with the cannot message and leaves the hub port without a cord.
        assertEquals(text("let_it_walk.link.cannot"), last());
        assertNull(CordLinks.cord(h, 2));

        // an Amethyst Link in hand only takes links off, and refunds one
        ItemStack held = new ItemStack(ModContent.AMETHYST_LINK.get());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        PacketDistributor.sendToServer(new LinkPayload(false, hub, 2, joint, 0));
        assertNull(CordLinks.cord(h, 2));
        PacketDistributor.sendToServer(new LinkPayload(true, hub, 2, BlockPos.ZERO, 0));
        assertFalse(CordLinks.linked(h, 2));
        // Two is the single link put in hand here plus the one refunded from hub port 2; the spent
        // links stack is no longer in the inventory.
        assertEquals(2, game.player.getInventory().items.stream().filter(s -> s.is(ModContent.AMETHYST_LINK.get())).mapToInt(ItemStack::getCount).sum());
    }

    @Test
    void limbPositionerOnAConnectorSideMakesItTheFront() {
        BlockPos hub = Sandbox.spot();
        place(hub, ModContent.CONNECTOR_BLOCK);
        ItemStack positioner = new ItemStack(ModContent.LIMB_POSITIONER.get());
        var connector = (ConnectorBlockEntity) game.level.getBlockEntity(hub);
        Direction front = connector.facing();
        // Uses the positioner on the side clockwise of the current front; that side then becomes
        // the connector's facing.
        Sandbox.use(game.player, positioner, hub, front.getClockWise());
        assertEquals(front.getClockWise(), connector.facing());
    }

    @Test
    void legPositionerTurnsAnArmsSwing() {
        BlockPos arm = Sandbox.spot();
        place(arm, ModContent.LEG_HINGE);
        var joint = (LegJointBlockEntity) game.level.getBlockEntity(arm);
        // still() only turns true after the positioner use because the joint was first put in ARM
        // mode.
        joint.setLimbMode(LimbMode.ARM);
        ItemStack positioner = new ItemStack(ModContent.LEG_POSITIONER.get());
        Sandbox.use(game.player, positioner, arm, Direction.UP);
        assertTrue(joint.still());
    }

    @Test
    void remoteLinksOnACoreAndRefusesToPilotUnlinked() {
        BlockPos hub = Sandbox.spot();
        place(hub, ModContent.CONNECTOR_BLOCK);
        ItemStack remote = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, remote);
        // Without a link, using the remote in the air fails and tells the player there is no
        // walker.
        assertEquals(InteractionResult.FAIL, game.player.gameMode.useItem(game.player, game.level, remote, InteractionHand.MAIN_HAND));
        assertEquals(text("let_it_walk.link.remote_none"), last());

        Sandbox.use(game.player, remote, hub, Direction.UP);
        // The remote is linked by using it on the connector, and the core is looked up from that
        // same position.
        var core = WalkerCoreBlockEntity.at(game.level, hub);
        assertEquals(core.walkerId(), WalkerLink.getCustom(remote));
        assertEquals(text("let_it_walk.link.remote"), last());
        List<Component> tooltip = new ArrayList<>();
        remote.getItem().appendHoverText(remote, Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
        // The tooltip's last line shows the first eight characters of the walker id, which is the
        // part before the first hyphen, e.g. 1a2b3c4d for an id starting 1a2b3c4d-.
        assertEquals(Component.translatable("let_it_walk.link.tooltip.linked", core.walkerId().toString().substring(0, 8)).getString(),
                tooltip.get(tooltip.size() - 1).getString());
        // Counting messages around the call shows that a linked remote's air use consumes the
        // click and says nothing.
        int told = game.player.messages.size();
        assertEquals(InteractionResult.CONSUME, game.player.gameMode.useItem(game.player, game.level, remote, InteractionHand.MAIN_HAND));
        assertEquals(told, game.player.messages.size());
    }

    @Test
    void emptyVesselCatchesAnAllayWithItsPowerAndPlacingItRestoresBoth() {
        BlockPos at = Sandbox.spot();
        Allay allay = EntityType.ALLAY.create(game.level);
        allay.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        // The allay's power sits in its persistent data under POWER_KEY; the vessel must carry it
        // through capture and placement.
        allay.getPersistentData().putInt(AllayVesselBlockEntity.POWER_KEY, 5000);
        game.level.addFreshEntity(allay);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.ALLAY_VESSEL_ITEM.get(), 2));
        // Posts the interact event straight onto the NeoForge bus, the path an entity right-click
        // takes; a cancelled event means the vessel took the allay.
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(game.player, InteractionHand.MAIN_HAND, allay));
        assertTrue(event.isCanceled());
        assertTrue(allay.isRemoved());
        assertEquals(1, game.player.getMainHandItem().getCount());
        ItemStack filled = null;
        // The filled vessel goes to another inventory slot and is found by its block-entity data,
        // while the hand keeps the one empty vessel left of two.
        for (ItemStack s : game.player.getInventory().items) if (s.has(DataComponents.BLOCK_ENTITY_DATA)) filled = s;
        assertNotNull(filled);

        // a filled vessel catches nothing
        Allay second = EntityType.ALLAY.create(game.level);
        game.level.addFreshEntity(second);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, filled);
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(game.player, InteractionHand.MAIN_HAND, second)).isCanceled());
        assertFalse(second.isRemoved());

        // Placing on the top face of the block below puts the vessel at the allay's old spot.
        Sandbox.use(game.player, filled, at.below(), Direction.UP);
        var vessel = (AllayVesselBlockEntity) game.level.getBlockEntity(at);
        assertTrue(vessel.hasAllay());
        assertEquals("minecraft:allay", vessel.allay().getString("id"));
        assertEquals(5000, vessel.power());
    }

    @Test
    void tabListsCreateItemsThenAWalkersBannerRowThenTheRestWithAFilledVesselIcon() {
        CreativeModeTab tab = ModContent.TAB.get();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, game.level.registryAccess()));
        List<ItemStack> items = List.copyOf(tab.getDisplayItems());
        assertSame(ModContent.WALKER_CORE_ITEM.get(), items.get(0).getItem());
        assertTrue(items.stream().anyMatch(s -> s.is(ModContent.KLAXIUM_INGOT.get())));
        int banner = 0;
        while (!TabSections.is(items.get(banner))) banner++;
        assertEquals(18, banner, "after the Create items, on a row of its own");
        // The layout is 18 Create items, then 9 banner cells, then 14 entries, for 41 in all.
        // Eighteen fills exactly two rows of nine, so the banner begins a new row.
        assertEquals(banner + 9 + 14, items.size());
        assertEquals(9, items.stream().filter(TabSections::banner).count(), "no banner cell outside the row");
        assertEquals("walkers", TabSections.id(items.get(banner)));
        // Only the first banner cell carries the section id; the other eight are blank filler.
        for (int i = 1; i < 9; i++) {
            assertTrue(TabSections.banner(items.get(banner + i)));
            assertNull(TabSections.id(items.get(banner + i)));
        }
        assertSame(ModContent.CONNECTOR_BLOCK_ITEM.get(), items.get(banner + 9).getItem());
        assertSame(ModContent.TEST_BLOCK_ITEM.get(), items.get(items.size() - 1).getItem());
        assertTrue(tab.getIconItem().is(ModContent.ALLAY_VESSEL_ITEM.get()));
        assertTrue(tab.getIconItem().has(DataComponents.BLOCK_ENTITY_DATA));
    }

    @Test
    void oldCreateWalkersIdsAndTheTestBlockResolveToTheirNewEntries() {
        // For the item and block registries, a missing id falls back to the default entry.
        // assertSame against the mod's own entry therefore shows that an alias exists.
        assertSame(ModContent.CORD.get(), BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("create_walkers", "cord")));
        assertSame(ModContent.CONNECTOR_BLOCK.get(), BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("create_walkers", "connector_block")));
        assertSame(ModContent.WALKER_CORE.get(), BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("create_walkers", "walker_core")));
        assertSame(ModContent.LEG_JOINT_BE.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("create_walkers", "leg_joint")));
        assertSame(ModContent.TEST_BLOCK.get(), BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("let_it_walk", "test_block")));
        assertSame(ModContent.TEST_BLOCK_ITEM.get(), BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("let_it_walk", "test_block")));
        assertSame(ModContent.TEST_BLOCK.get(), BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("create_walkers", "reinforced_spruce_log")));
    }
}
