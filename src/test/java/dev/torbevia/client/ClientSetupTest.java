/*
 * Boots the mod with its client side and checks what the client registration events received, then
 * puts that output to work. Renderers and item extensions are built from a re-posted event, baked
 * models are wrapped, three menus are opened from encoded opening data and drawn, and the config
 * screen, the Ponder scenes and the Create tooltips are looked up. Each test either reads
 * game.registered, which holds a per-event list of names in text form, or posts an event on
 * game.modBus and inspects what the handlers put into it. MC is the client view that the menus and
 * screens use.
 */
package dev.torbevia.client;

import static dev.torbevia.client.ClientView.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.foundation.block.connected.CTModel;
import com.simibubi.create.foundation.item.TooltipModifier;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.client.ponder.WalkersPonderPlugin;
import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.SimpleFacingBlock;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** What the client setup (ClientSetup, CreateClientSetup, TorbeVia) registers, and that it works. */
class ClientSetupTest {
    /**
     * One client boot is shared by every test in this class.
     */
    static final StandIn game = Sandbox.client();

    static List<String> lines(String prefix, List<?> ids) {
        // Prefixes each id in order, matching the text format the registrations are recorded in.
        return ids.stream().map(id -> prefix + id).toList();
    }

    /** Each registration event got what the setup names, and each renderer builds. */
    @Test
    void theClientEventsRegisterEveryRendererKeyScreenExtensionAndModelTheSetupNames() {
        // Key mappings are compared as a list, so their order matters; renderers and extensions
        // below are compared as sets.
        assertEquals(lines("key mapping key.let_it_walk.", List.of("raise", "lower", "lean", "flight", "dash", "grab", "crab", "lean_mode")),
                game.registered.get("RegisterKeyMappingsEvent"));
        assertEquals(Set.copyOf(lines("block entity renderer let_it_walk:", List.of("walker_core", "jet_mount", "pilot_controls",
                        "leg_joint", "connector_block", "cord_anchor", "signal_lever", "allay_vessel", "control_board",
                        "redstone_plunger", "control_desk", "leg_foot"))),
                Set.copyOf(game.registered.get("EntityRenderersEvent.RegisterRenderers")));
        assertEquals(lines("menu screen let_it_walk:", List.of("pilot_controls", "remote_pilot_controller", "remote_pilot_controller_station")),
                game.registered.get("RegisterMenuScreensEvent"));
        assertEquals(Set.copyOf(lines("item extensions let_it_walk:", List.of("leg_positioner", "remote_pilot_controller", "allay_vessel"))),
                Set.copyOf(game.registered.get("RegisterClientExtensionsEvent")));
        // This comparison is a list, so the expected models must be added here in the same order
        // the setup registers them.
        List<ModelResourceLocation> models = new ArrayList<>(LegJointRenderer.parts());
        models.addAll(List.of(CordRenderer.PLUG, CordRenderer.LINK, CordRenderer.LID, CordRenderer.VESSEL_LID,
                CordAnchorClient.MODEL, SignalLeverRenderer.HANDLE));
        models.addAll(ModelParts.all());
        PositionerRenderer.parts().forEach(models::add);
        RemoteControllerRenderer.parts().forEach(models::add);
        assertEquals(lines("additional model ", models), game.registered.get("ModelEvent.RegisterAdditional"));
        // Exactly one reload listener is expected.
        assertEquals(1, game.registered.get("RegisterClientReloadListenersEvent").size());

        // posted again as the game does on a resource reload: every factory builds its renderer
        var renderers = new EntityRenderersEvent.RegisterRenderers();
        game.modBus.post(renderers);
        // Each provider gets a fresh Context; a null renderer or an exception fails the test.
        for (BlockEntityRendererProvider<?> p : renderers.blockEntityRenderers.values())
            assertNotNull(p.create(new BlockEntityRendererProvider.Context()));
        var items = new RegisterClientExtensionsEvent();
        game.modBus.post(items);
        // Every client item extension must supply a custom renderer.
        items.items.values().forEach(e -> assertNotNull(e.getCustomRenderer()));
    }

    /** The remote's item model is drawn in code, the casing's models get connected textures. */
    @Test
    void bakingWrapsTheRemoteAndCasingModels() {
        // A model with no quads is used for both entries, so any change seen afterwards comes from
        // the event handlers.
        BakedModel plain = (state, side, random) -> List.of();
        ModelResourceLocation casing = BlockModelShaper.stateToModelLocation(ModContent.KLAXIUM_CASING.get().defaultBlockState());
        ModelResourceLocation remote = ModelResourceLocation.inventory(ResourceLocation.fromNamespaceAndPath("let_it_walk", "remote_pilot_controller"));
        Map<ModelResourceLocation, BakedModel> models = new HashMap<>(Map.of(casing, plain, remote, plain));
        // The handlers replace entries in the map they are given, which is why a mutable HashMap
        // copy is passed.
        game.modBus.post(new ModelEvent.ModifyBakingResult(models));
        assertInstanceOf(CTModel.class, models.get(casing));
        assertTrue(models.get(remote).isCustomRenderer());
    }

    static RegistryFriendlyByteBuf data(Consumer<RegistryFriendlyByteBuf> writer) {
        // The buffer is tied to the built-in registries so that item stacks can be encoded into
        // it.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILTIN);
        writer.accept(buf);
        return buf;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void open(RegisterMenuScreensEvent screens, MenuType<?> type, AbstractContainerMenu menu) {
        // The screen factory is looked up by menu type in the re-posted event and given a fixed
        // title.
        var screen = ((MenuScreens.ScreenConstructor) screens.screens.get(type)).create(menu, MC.player.getInventory(), Component.literal("t"));
        // The screen must be a PilotControlsScreen that holds this exact menu.
        assertSame(menu, assertInstanceOf(PilotControlsScreen.class, screen).getMenu());
        ((PilotControlsScreen<?>) screen).render(new GuiGraphics(427, 240), 0, 0, 0);
    }

    /** The client builds each frequency menu from the server's opening data and shows it in the pilot screen. */
    @Test
    void theThreeFrequencyMenusOpenInThePilotScreen() {
        BlockPos spot = Sandbox.spot();
        game.level.setBlock(spot, ModContent.PILOT_CONTROLS.get().defaultBlockState().setValue(SimpleFacingBlock.FACING, Direction.NORTH), 3);
        ((PilotControlsBlockEntity) game.level.getBlockEntity(spot)).frequencies.setStackInSlot(1, new ItemStack(Items.COPPER_INGOT));
        ClientView.stand(game, Vec3.atBottomCenterOf(spot.south(2)));
        ClientView.copy(game, spot, 0);
        ItemStack remote = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        ItemStackHandler frequencies = new ItemStackHandler(RemoteControllerItem.SLOTS);
        // The shard is stored on the remote's frequencies before the stack is encoded, so slot 6
        // shows whether the opening data carried it.
        frequencies.setStackInSlot(6, new ItemStack(Items.AMETHYST_SHARD));
        RemoteControllerItem.setFrequencies(remote, frequencies);

        var screens = new RegisterMenuScreensEvent();
        game.modBus.post(screens);
        var inventory = MC.player.getInventory();
        // Each menu is built from its own opening bytes: a block position, an encoded item stack,
        // or a position followed by a name.
        var controls = ModContent.PILOT_CONTROLS_MENU.get().create(1, inventory, data(b -> b.writeBlockPos(spot)));
        var held = ModContent.REMOTE_CONTROLLER_MENU.get().create(2, inventory, data(b -> ItemStack.STREAM_CODEC.encode(b, remote)));
        var station = ModContent.STATION_MENU.get().create(3, inventory, data(b -> b.writeBlockPos(spot).writeUtf("remote")));
        open(screens, ModContent.PILOT_CONTROLS_MENU.get(), controls);
        open(screens, ModContent.REMOTE_CONTROLLER_MENU.get(), held);
        open(screens, ModContent.STATION_MENU.get(), station);
        // Slot 1 comes from the block entity and slot 6 from the remote, which shows that each
        // menu read the right source.
        assertTrue(controls.getSlot(1).getItem().is(Items.COPPER_INGOT));
        assertTrue(held.getSlot(6).getItem().is(Items.AMETHYST_SHARD));
        assertTrue(controls.stillValid(MC.player));
        // The station menu is not valid here, because the block at this spot holds pilot controls
        // rather than a station.
        assertFalse(station.stillValid(MC.player), "no panel station there");
    }

    /** The mod list's config button opens NeoForge's generated screen for this mod. */
    @Test
    void theConfigButtonOpensTheGeneratedScreen() {
        // orElseThrow fails the test if no config screen factory is registered.
        var factory = game.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        var screen = assertInstanceOf(ConfigurationScreen.class, factory.createScreen(game.container, null));
        assertSame(game.container, screen.mod);
    }

    /** The Ponder plugin is added with Create, its scenes filed under the mod's real items. */
    @Test
    void ponderScenesAreFiledUnderTheItemsTheyExplain() {
        assertTrue(PonderIndex.PLUGINS.stream().anyMatch(p -> p instanceof WalkersPonderPlugin));
        ResourceLocation core = ResourceLocation.fromNamespaceAndPath("let_it_walk", "walker_core");
        // Scenes are keyed by item id, and the walker core item files exactly these two scenes.
        assertEquals(Set.of("walker_core", "walker_gears"), PonderIndex.SCENES.get(core).keySet());
        assertEquals(11, PonderIndex.SCENES.size());
        // Every key must name a registered item, so no scene is filed under a missing id.
        for (ResourceLocation item : PonderIndex.SCENES.keySet()) assertTrue(BuiltInRegistries.ITEM.containsKey(item), item.toString());
    }

    /** Create hover cards for the walker parts (description, then stress), none for the plain items. */
    @Test
    void hoverCardsDescribeTheCreatePartsOnly() {
        List<Component> card = new ArrayList<>();
        // The modifier is fetched for each item and fills the empty list it is given.
        TooltipModifier.REGISTRY.get(ModContent.WALKER_CORE_ITEM.get()).modify(new ItemStack(ModContent.WALKER_CORE_ITEM.get()), card);
        assertEquals(List.of("The heart of a walker. Give it rotation and right-click it to assemble the legs built around it.",
                "Stress impact: 4.0x RPM"), card.stream().map(Component::getString).toList());
        card.clear();
        TooltipModifier.REGISTRY.get(ModContent.LEG_POSITIONER.get()).modify(new ItemStack(ModContent.LEG_POSITIONER.get()), card);
        // The leg positioner gets a single line.
        assertEquals(1, card.size());
        // Plain items have no modifier registered at all.
        for (var plain : List.of(ModContent.CONNECTOR_BLOCK_ITEM, ModContent.ALLAY_VESSEL_ITEM, ModContent.KLAXIUM_CASING_ITEM, ModContent.CORD))
            assertNull(TooltipModifier.REGISTRY.get(plain.get()), plain.getId().toString());
    }
}
