/*
 * Client setup for the parts of the mod that depend on Create. The static methods are called from
 * elsewhere, one per client event or setup step, and there is no set order between them. setup
 * plugs client callbacks into static hooks on common block and item classes and adds game-bus
 * listeners, a ponder plugin and tooltips. The other methods register block entity renderers, menu
 * screens, extra models, in-hand item renderers and baked model wrappers.
 */
package dev.torbevia.client;

import dev.torbevia.ModContent;
import dev.torbevia.client.ponder.WalkersPonderPlugin;
import dev.torbevia.content.PilotControlsBlock;
import dev.torbevia.content.PilotControlsMenu;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.RemoteControllerMenu;
import dev.torbevia.content.StationMenu;

import java.util.Objects;

import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client wiring that touches Create. */
final class CreateClientSetup {
    private CreateClientSetup() {}

    static void setup() {
        // Throws NullPointerException here if KlaxiumCasingModel.SHIFT is null, not later during
        // rendering.
        Objects.requireNonNull(KlaxiumCasingModel.SHIFT);
        // These static hooks on common classes are filled with client methods, so starting
        // piloting or opening the panel runs PilotInput on the client.
        PilotControlsBlock.clientStartPiloting = PilotInput::start;
        RemoteControllerItem.clientStartPiloting = PilotInput::startRemote;
        // The handheld panel.
        RemoteControllerItem.clientStartPanel = PilotInput::startPanel;
        // Always returns a stack, never null: ItemStack.EMPTY when no player exists yet.
        RemoteControllerItem.clientMainHand =
                () -> Minecraft.getInstance().player == null
                        ? ItemStack.EMPTY : Minecraft.getInstance().player.getMainHandItem();
        // Added to the game event bus, not the mod bus, so these run on every client tick, player
        // turn, interaction and scroll.
        NeoForge.EVENT_BUS.addListener(LegPositionerClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(JetMountAimClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(MountOutlineClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(JetMountAimClient::onPlayerTurn);
        NeoForge.EVENT_BUS.addListener(JetMountAimClient::onInteraction);
        NeoForge.EVENT_BUS.addListener(LegPositionerClient::onScroll);
        PonderIndex.addPlugin(new WalkersPonderPlugin());
        // Hover cards - see the class.
        ItemTooltips.register();
    }

    /** Block entity renderers. */
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The renderer context c is unused, and each factory call builds a fresh renderer.
        event.registerBlockEntityRenderer(ModContent.WALKER_CORE_BE.get(), c -> new WalkerCoreRenderer());
        event.registerBlockEntityRenderer(ModContent.JET_MOUNT_BE.get(), c -> new JetMountRenderer());
        event.registerBlockEntityRenderer(ModContent.PILOT_CONTROLS_BE.get(), c -> new PilotControlsRenderer());
    }

    static void screens(RegisterMenuScreensEvent event) {
        // Each menu type gets its screen from a different PilotControlsScreen factory, so the
        // pilot controls, remote controller and station all share one screen class.
        event.register(ModContent.PILOT_CONTROLS_MENU.get(), (PilotControlsMenu m, Inventory inv, Component t) -> PilotControlsScreen.controls(m, inv, t));
        event.register(ModContent.REMOTE_CONTROLLER_MENU.get(), (RemoteControllerMenu m, Inventory inv, Component t) -> PilotControlsScreen.remote(m, inv, t));
        event.register(ModContent.STATION_MENU.get(), (StationMenu m, Inventory inv, Component t) -> PilotControlsScreen.station(m, inv, t));
    }

    /** Registers the parts of the positioner and remote controller as additional models, for their
     *  item renderers to draw. */
    static void models(ModelEvent.RegisterAdditional event) {
        // Registering the part models adds them to model baking, so the item renderers can fetch
        // them by location later.
        for (ModelResourceLocation model : PositionerRenderer.parts()) event.register(model);
        for (ModelResourceLocation model : RemoteControllerRenderer.parts()) event.register(model);
        Objects.requireNonNull(KlaxiumCasingModel.SHIFT);
    }

    /** The in-hand renderers. */
    static void items(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            // Built on the first getCustomRenderer call and then reused, one instance per
            // registered item.
            private PositionerRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new PositionerRenderer();
                return renderer;
            }
        }, ModContent.LEG_POSITIONER.get());

        event.registerItem(new IClientItemExtensions() {
            private RemoteControllerRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new RemoteControllerRenderer();
                return renderer;
            }
        }, ModContent.REMOTE_CONTROLLER.get());
    }

    /** Wraps baked models for the casing and the remote controller. */
    static void wrapModels(ModelEvent.ModifyBakingResult event) {
        // The casing wrap runs before the remote controller wrap, both on the same baking result.
        KlaxiumCasingModel.wrap(event);
        RemoteControllerRenderer.wrap(event);
    }

}
