/*
 * Sets up the client side at mod load. Each annotated handler answers one NeoForge registration
 * event: renderers, screens, key mappings, extra models, item extensions, baked-model wrapping and
 * a reload listener. Work for Create is passed to CreateClientSetup only when ModContent.CREATE is
 * true. Client setup also attaches the tick, render, input and sound handlers to the NeoForge game
 * event bus and queues wiki page registration.
 */
package dev.torbevia.client;

import dev.torbevia.ModContent;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Handlers are found through this annotation for the "let_it_walk" mod id and are registered only
 * on the client dist.
 */
@EventBusSubscriber(modid = "let_it_walk", value = Dist.CLIENT)
public final class ClientSetup {

    private ClientSetup() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Without Create, CreateClientSetup is never called from any handler here.
        if (ModContent.CREATE) {
            CreateClientSetup.setup();
        }
        // enqueueWork defers WikiPages::register to the main thread after parallel setup, while
        // the listener additions below run straight away in the setup event.
        event.enqueueWork(WikiPages::register);
        // These go on the game bus, so they fire for in-game ticks, input, rendering and sounds.
        // AssemblyShowClient's tick handler advances and removes the shows that its render handler
        // draws, so both must be added.
        NeoForge.EVENT_BUS.addListener(PilotInput::onClientTickPre);
        NeoForge.EVENT_BUS.addListener(PilotInput::onClientTick);
        NeoForge.EVENT_BUS.addListener(PilotInput::onMovementInput);
        NeoForge.EVENT_BUS.addListener(PilotInput::onScroll);
        NeoForge.EVENT_BUS.addListener(PilotInput::onPlayerTurn);
        NeoForge.EVENT_BUS.addListener(PilotInput::onInteraction);
        NeoForge.EVENT_BUS.addListener(GearHud::onRenderLayer);
        NeoForge.EVENT_BUS.addListener(JetGlow::onClientTick);
        NeoForge.EVENT_BUS.addListener(AssemblyShowClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(AssemblyShowClient::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(LimbPositionerClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(LimbPositionerClient::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(PortMarkers::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(CordAnchorClient::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(CordAnchorClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(LimbPositionerClient::onInteraction);
        NeoForge.EVENT_BUS.addListener(LimbPositionerClient::onScroll);
        NeoForge.EVENT_BUS.addListener(CordRenderer::onScroll);
        NeoForge.EVENT_BUS.addListener(CordRenderer::onClientTick);
        NeoForge.EVENT_BUS.addListener(CordRenderer::onInteraction);
        NeoForge.EVENT_BUS.addListener(KammertonClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(VesselSounds::onPlaySound);
        NeoForge.EVENT_BUS.addListener(KammertonClient::onInteraction);
        NeoForge.EVENT_BUS.addListener(KammertonClient::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(SignalLeverClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(PortLabels::onRenderGui);
        // HIGHEST priority lets SignalLeverClient see an interaction before the other interaction
        // listeners added above at default priority: PilotInput, LimbPositionerClient,
        // CordRenderer and KammertonClient.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SignalLeverClient::onInteraction);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        if (ModContent.CREATE) {
            CreateClientSetup.renderers(event);
        }
        // Each factory makes a new renderer and ignores the context. Placed vessels use
        // AllayVesselRenderer, while the held vessel item is covered by AllayVesselItemRenderer in
        // registerItemExtensions.
        event.registerBlockEntityRenderer(ModContent.LEG_JOINT_BE.get(), ctx -> new LegJointRenderer());
        event.registerBlockEntityRenderer(ModContent.CONNECTOR_BLOCK_BE.get(), ctx -> new CordRenderer());
        event.registerBlockEntityRenderer(ModContent.CORD_ANCHOR_BE.get(), ctx -> new CordAnchorClient.Renderer());
        event.registerBlockEntityRenderer(ModContent.SIGNAL_LEVER_BE.get(), ctx -> new SignalLeverRenderer());
        event.registerBlockEntityRenderer(ModContent.ALLAY_VESSEL_BE.get(), ctx -> new AllayVesselRenderer());
        event.registerBlockEntityRenderer(ModContent.CONTROL_BOARD_BE.get(), ctx -> new CordEndRenderer<>());
        event.registerBlockEntityRenderer(ModContent.REDSTONE_PLUNGER_BE.get(), ctx -> new CordEndRenderer<>(false));
        event.registerBlockEntityRenderer(ModContent.CONTROL_DESK_BE.get(), ctx -> new ControlDeskRenderer());
        event.registerBlockEntityRenderer(ModContent.LEG_FOOT_BE.get(), ctx -> new LegFootRenderer());
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        if (ModContent.CREATE) {
            CreateClientSetup.screens(event);
        }
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        // Every PilotInput key mapping must be registered here before it can receive input.
        event.register(PilotInput.RAISE);
        event.register(PilotInput.LOWER);
        event.register(PilotInput.LEAN);
        event.register(PilotInput.FLIGHT);
        event.register(PilotInput.DASH);
        event.register(PilotInput.GRAB);
        event.register(PilotInput.CRAB);
        event.register(PilotInput.LEAN_MODE);
    }

    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Extra model locations registered here are baked with the block models. That lets parts
        // that belong to no block state be drawn by hand, such as VESSEL_LID, which
        // AllayVesselItemRenderer draws over held vessels.
        for (ModelResourceLocation part : LegJointRenderer.parts()) {
            event.register(part);
        }
        event.register(CordRenderer.PLUG);
        event.register(CordRenderer.LINK);
        event.register(CordRenderer.LID);
        event.register(CordRenderer.VESSEL_LID);
        event.register(CordAnchorClient.MODEL);
        event.register(SignalLeverRenderer.HANDLE);
        for (ModelResourceLocation part : ModelParts.all()) {
            event.register(part);
        }
        if (ModContent.CREATE) {
            CreateClientSetup.models(event);
        }
    }

    /** Renderers that live on items rather than in the world. */
    @SubscribeEvent
    public static void registerItemExtensions(RegisterClientExtensionsEvent event) {
        if (ModContent.CREATE) {
            CreateClientSetup.items(event);
        }
        // The vessel held in your hand is drawn with its allay and power, not just the block model.
        event.registerItem(AllayVesselItemRenderer.extensions(), ModContent.ALLAY_VESSEL_ITEM.get());
    }

    /** Lets the Create integration wrap baked models. */
    @SubscribeEvent
    public static void wrapModels(ModelEvent.ModifyBakingResult event) {
        if (ModContent.CREATE) {
            CreateClientSetup.wrapModels(event);
        }
    }

    /** Drops the cached model parts whenever resources reload. */
    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast makes the lambda a single-method reload listener, run after each resource
        // reload.
        event.registerReloadListener((ResourceManagerReloadListener) manager ->
                ModelParts.invalidate());
    }
}
