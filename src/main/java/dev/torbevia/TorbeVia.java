/*
 * Mod entry point, run once when the mod loads. It registers ModContent on the mod bus first, then
 * adds optional compat hooks, configs, network payloads, setup work and capabilities. It also adds
 * game-bus listeners that clear static walker state when the server stops and tick walker remnants
 * on server levels. Create-only classes are reached only when ModContent.CREATE is true, so the
 * mod can load without Create.
 */
package dev.torbevia;

import com.mojang.logging.LogUtils;

import dev.torbevia.compat.PhotomancyCompat;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;

/**
 * Mod entry point: registers content, compat hooks, configs, payloads, capabilities and
 * game-event listeners.
 */
@Mod(TorbeVia.MODID)
public class TorbeVia {
    public static final String MODID = "let_it_walk";
    public static final Logger LOGGER = LogUtils.getLogger();

    public TorbeVia(IEventBus modBus, ModContainer container) {
        ModContent.register(modBus);
        // CREATE is checked first, so the compat class is never reached without Create even if
        // dashpanels is installed.
        if (ModContent.CREATE && ModList.get().isLoaded("dashpanels")) {
            dev.torbevia.compat.dashpanels.DashpanelsCompat.init(modBus);
        }
        if (ModContent.CREATE && ModList.get().isLoaded("drivebywire")) {
            dev.torbevia.compat.drivebywire.DriveByWireCompat.init();
        }
        // server config and client config; the config screen is registered on the client only
        container.registerConfig(ModConfig.Type.SERVER, WalkersConfig.SPEC);
        // The server and client specs are separate, so each side reads its own file: WalkersConfig
        // on the server, WalkersClientConfig on the player's client.
        container.registerConfig(ModConfig.Type.CLIENT, WalkersClientConfig.SPEC);
        // The dist check keeps the client-only screen class from loading on a dedicated server.
        if (net.neoforged.fml.loading.FMLEnvironment.dist.isClient())
            dev.torbevia.client.ConfigScreen.register(container);
        modBus.addListener(TorbeVia::registerPayloads);
        // schematic compat, only when its API mod is present
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            // Runs inside enqueueWork, so the registration happens on the main thread after common
            // setup rather than on a parallel loading thread.
            if (ModList.get().isLoaded("sable_schematic_api")) {
                PhotomancyCompat.register();
            }
        }));
        // Create classes are only touched when Create is present
        if (ModContent.CREATE) {
            // Adds CreateSetup's setup work and its walker core fluid capability.
            CreateSetup.init(modBus);
        }
        // The connector block's lava tank is returned for every side, including a null side,
        // unlike the walker core, which hides the side it faces.
        modBus.addListener((RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK, ModContent.CONNECTOR_BLOCK_BE.get(),
                (be, side) -> be.lavaTank));
        // static walker state is cleared when the server stops
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerStoppedEvent e) -> {
            // These are static stores that outlive a server. Clearing them stops a second world
            // opened in the same game session from inheriting walkers from the first.
            dev.torbevia.walker.WalkerTracker.clear();
            dev.torbevia.walker.WalkerRemnants.clear();
            dev.torbevia.walker.WalkerAssemblyShow.clear();
            dev.torbevia.network.WalkerControlPayload.clear();
            dev.torbevia.walker.WalkerCargo.clear();
        });
        // Entity interactions on the game bus go to the Allay Vessel item's handler.
        NeoForge.EVENT_BUS.addListener(dev.torbevia.content.AllayVesselItem::onEntityInteract);
        // walker remnants tick on server levels
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            // Client levels are skipped, so remnants are only advanced by the server, once per
            // level per tick after the level's own tick.
            if (e.getLevel() instanceof ServerLevel sl) dev.torbevia.walker.WalkerRemnants.tick(sl);
        });

    }

    /**
     * Registers each payload with its codec and handler. Both sides must register the same set
     * under the same version string.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The version string "10" is sent during the connection handshake; a client and server
        // with different values will not connect.
        var r = event.registrar("10");
        // playToServer entries are sent by the client and handled on the server; the last two,
        // playToClient, go the other way.
        r.playToServer(dev.torbevia.network.JetMountAimPayload.TYPE,
                dev.torbevia.network.JetMountAimPayload.STREAM_CODEC, dev.torbevia.network.JetMountAimPayload::handle);
        r.playToServer(dev.torbevia.network.WalkerControlPayload.TYPE,
                dev.torbevia.network.WalkerControlPayload.STREAM_CODEC, dev.torbevia.network.WalkerControlPayload::handle);
        r.playToServer(dev.torbevia.network.JointPosePayload.TYPE,
                dev.torbevia.network.JointPosePayload.STREAM_CODEC, dev.torbevia.network.JointPosePayload::handle);
        r.playToServer(dev.torbevia.network.AnchorSpinPayload.TYPE,
                dev.torbevia.network.AnchorSpinPayload.STREAM_CODEC, dev.torbevia.network.AnchorSpinPayload::handle);
        r.playToServer(dev.torbevia.network.CordLengthPayload.TYPE,
                dev.torbevia.network.CordLengthPayload.STREAM_CODEC, dev.torbevia.network.CordLengthPayload::handle);
        r.playToServer(dev.torbevia.network.CordDyePayload.TYPE,
                dev.torbevia.network.CordDyePayload.STREAM_CODEC, dev.torbevia.network.CordDyePayload::handle);
        r.playToServer(dev.torbevia.network.CordCutPayload.TYPE,
                dev.torbevia.network.CordCutPayload.STREAM_CODEC, dev.torbevia.network.CordCutPayload::handle);
        r.playToServer(dev.torbevia.network.LinkPayload.TYPE,
                dev.torbevia.network.LinkPayload.STREAM_CODEC, dev.torbevia.network.LinkPayload::handle);
        r.playToServer(dev.torbevia.network.JointStillPayload.TYPE,
                dev.torbevia.network.JointStillPayload.STREAM_CODEC, dev.torbevia.network.JointStillPayload::handle);
        r.playToServer(dev.torbevia.network.DeskPortPayload.TYPE,
                dev.torbevia.network.DeskPortPayload.STREAM_CODEC, dev.torbevia.network.DeskPortPayload::handle);
        r.playToServer(dev.torbevia.network.SignalLeverPayload.TYPE,
                dev.torbevia.network.SignalLeverPayload.STREAM_CODEC, dev.torbevia.network.SignalLeverPayload::handle);
        r.playToServer(dev.torbevia.network.JointModePayload.TYPE,
                dev.torbevia.network.JointModePayload.STREAM_CODEC, dev.torbevia.network.JointModePayload::handle);
        r.playToServer(dev.torbevia.network.LimbPosePayload.TYPE,
                dev.torbevia.network.LimbPosePayload.STREAM_CODEC, dev.torbevia.network.LimbPosePayload::handle);
        r.playToClient(dev.torbevia.network.PilotStatusPayload.TYPE,
                dev.torbevia.network.PilotStatusPayload.STREAM_CODEC, dev.torbevia.network.PilotStatusPayload::handle);
        r.playToClient(dev.torbevia.network.AssemblyShowPayload.TYPE,
                dev.torbevia.network.AssemblyShowPayload.STREAM_CODEC, dev.torbevia.network.AssemblyShowPayload::handle);
    }
}
