/*
 * Carries one tick of pilot input from client to server and applies it there. The client packs its
 * values with lean, turn and limb. The hand-written codec writes the eight fields in a fixed order
 * that the decoder must mirror. On the server, apply resolves the station, checking reach or the
 * held remote, and finds the linked core. It feeds the core keys, lean, turn and limb, runs the
 * station's redstone and replies with a PilotStatusPayload. POWERED is the only state kept between
 * packets: one entry per remote pilot, kept until clear empties it.
 */
package dev.torbevia.network;

import dev.torbevia.WalkerAdvancements;
import dev.torbevia.content.ConnectorBlockEntity;
import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.PilotStation;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.StationMenu;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.walker.WalkerBrain;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server, every tick while a player pilots: the held keys (the {@link WalkerBrain} key
 * word) and the mouse channels, from one of three stations. The handler finds the station and its
 * linked walker, drives the walker, drives the station's redstone, and answers with a
 * {@link PilotStatusPayload}.
 *
 * @param pos       the Pilot Controls block, or the panel holding the module; unused for a remote
 * @param keys      the key word
 * @param leanRoll  mouse lean, ±127 for ±{@link WalkerBrain#MAX_LEAN} (see {@link #lean})
 * @param leanPitch as {@code leanRoll}
 * @param limb      the manual limb: chord and 14-bit mouse totals (see {@link #limb})
 * @param turn      mouse turn since the last packet, in {@link #TURN_UNIT} steps (see {@link #turn})
 * @param station   {@link #CONTROLS}, {@link #REMOTE}, {@link #REMOTE_OFF_HAND} or {@link #PANEL}
 * @param name      the panel module's name; empty for the other stations
 */
public record WalkerControlPayload(BlockPos pos, int keys, byte leanRoll, byte leanPitch, int limb, byte turn,
                                   byte station, String name) implements CustomPacketPayload {

    /** Stations: the Pilot Controls block at {@code pos}, the remote in either hand, a panel module. */
    public static final byte CONTROLS = 0, REMOTE = 1, REMOTE_OFF_HAND = 2, PANEL = 3;

    /** One step of {@link #turn}: 127 steps are just under the radian a tick the core accepts. */
    public static final double TURN_UNIT = 1.0 / 128.0;

    public static final Type<WalkerControlPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "walker_control"));

    /** Written by hand: composite takes at most six fields. */
    public static final StreamCodec<ByteBuf, WalkerControlPayload> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                // The order is position, keys as a varint, roll and pitch as bytes, limb as a
                // fixed int, turn and station as bytes, then the name. The decoder reads in
                // exactly this order, so moving a field on one side only misaligns every field
                // after it.
                BlockPos.STREAM_CODEC.encode(buf, msg.pos);
                ByteBufCodecs.VAR_INT.encode(buf, msg.keys);
                buf.writeByte(msg.leanRoll);
                buf.writeByte(msg.leanPitch);
                // The limb is a fixed four-byte int because the chord sits at bit 28 and up. Any
                // held chord would make a varint take five bytes.
                buf.writeInt(msg.limb);
                buf.writeByte(msg.turn);
                buf.writeByte(msg.station);
                ByteBufCodecs.STRING_UTF8.encode(buf, msg.name);
            },
            buf -> new WalkerControlPayload(BlockPos.STREAM_CODEC.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    buf.readByte(), buf.readByte(), buf.readInt(), buf.readByte(), buf.readByte(),
                    ByteBufCodecs.STRING_UTF8.decode(buf)));

    /**
     * The redstone keys' powered bits of each remote pilot. A remote's station is rebuilt from the
     * stack on every packet, so what it powered is kept here, by pilot.
     */
    private static final Map<UUID, int[]> POWERED = new HashMap<>();

    /** Keys and lean only, at the Pilot Controls block at {@code pos}. */
    public WalkerControlPayload(BlockPos pos, int keys, byte leanRoll, byte leanPitch) {
        // Limb, turn and name stay empty, so only keys and lean reach the core through the
        // CONTROLS station.
        this(pos, keys, leanRoll, leanPitch, 0, (byte) 0, CONTROLS, "");
    }

    /** A lean angle in radians as sent, clamped to {@link WalkerBrain#MAX_LEAN}. */
    public static byte lean(double radians) {
        // Example: half of MAX_LEAN gives 0.5 times 127, which is 63.5, rounded to 64. Anything
        // past MAX_LEAN either way saturates at ±127. apply divides by 127, so one step is
        // MAX_LEAN/127.
        return (byte) Math.round(Math.max(-1, Math.min(1, radians / WalkerBrain.MAX_LEAN)) * 127);
    }

    /** A turn in radians as sent, clamped to what one packet carries. */
    public static byte turn(double radians) {
        // Example: 0.05 rad divided by 1/128 is 6.4, sent as 6, which apply reads back as 6/128,
        // about 0.047 rad.
        return (byte) Math.max(-127, Math.min(127, Math.round(radians / TURN_UNIT)));
    }

    /** The manual limb as sent: the chord in the top four bits, then the forward and up mouse
     *  totals as 14-bit values, the form {@link WalkerCoreBlockEntity#receiveLimb} takes. */
    public static int limb(int chord, int up, int fwd) {
        // Example: chord 3, up 5, fwd 2 gives 3<<28 | 2<<14 | 5. Each value is masked to its
        // field, so bits beyond 14 (or 4 for the chord) are lost, and a negative total keeps only
        // its low 14 bits.
        return (chord & 0xf) << 28 | (fwd & 0x3fff) << 14 | (up & 0x3fff);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WalkerControlPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer pilot) apply(msg, pilot);
        });
    }

    /** One control packet from {@code pilot}; game tests call it directly. */
    public static void apply(WalkerControlPayload msg, ServerPlayer pilot) {
        // This return and the early returns below send no status. A reply goes out only once a
        // station has been resolved.
        if (pilot.isSpectator()) return;
        ServerLevel level = pilot.serverLevel();
        PilotControlsBlockEntity controls = null;
        PilotStation station = null;
        // Where the station's redstone is sent from.
        BlockPos at = msg.pos;
        switch (msg.station) {
            case CONTROLS -> {
                // The pilot claims to sit at these controls: they must be there and within reach.
                if (!(level.getBlockEntity(msg.pos) instanceof PilotControlsBlockEntity be)
                        || !be.canPlayerUse(pilot)) return;
                controls = be;
            }
            case REMOTE, REMOTE_OFF_HAND -> {
                // The remote must really be in that hand. A remote has no reach limit.
                ItemStack remote = pilot.getItemInHand(msg.station == REMOTE
                        ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
                if (!(remote.getItem() instanceof RemoteControllerItem)) return;
                station = RemoteControllerItem.station(remote,
                        POWERED.computeIfAbsent(pilot.getUUID(), k -> new int[1]));
                // A remote has no block of its own, so its redstone is sent from the block the
                // pilot stands in.
                at = pilot.blockPosition();
            }
            case PANEL -> {
                if (!StationMenu.inReach(pilot, msg.pos)) return;
                station = StationMenu.lookup.find(level, msg.pos, msg.name);
                if (station == null) return;
            }
            default -> { return; }
        }

        // The switch returned for any unknown station, so exactly one of controls and station is
        // set here.
        UUID link = controls != null ? controls.linkedWalker : station.linkedWalker();
        // No link, or a walker that is not loaded, drives nothing; the redstone still follows the
        // keys below.
        WalkerCoreBlockEntity core = link == null ? null : WalkerCoreBlockEntity.linked(pilot.server, link);
        // A connector passes the keys on to the vessel it steers; the pilot is told how that walker does.
        WalkerCoreBlockEntity steered = core instanceof ConnectorBlockEntity hub ? hub.steered() : null;
        WalkerCoreBlockEntity walker = steered != null ? steered : core;
        if (core != null) {
            // Input always goes to core, even when it is a connector. The steered vessel is only
            // used for advancements and the status.
            core.receiveInput(msg.keys, level.getGameTime());
            core.receiveLean(msg.leanRoll / 127.0 * WalkerBrain.MAX_LEAN, msg.leanPitch / 127.0 * WalkerBrain.MAX_LEAN);
            core.receiveTurn(msg.turn * TURN_UNIT);
            // Unpacks what limb packed: the chord from the top four bits, up from the low 14,
            // forward from the 14 above those.
            core.receiveLimb(msg.limb >>> 28, msg.limb & 0x3fff, (msg.limb >>> 14) & 0x3fff);
            for (String id : WalkerAdvancements.earned(walker, msg.keys)) WalkerAdvancements.award(pilot, id);
        }
        boolean found = walker != null;
        boolean powered = found && walker.isPowered();
        // The drive speed is truncated toward zero, so 15.9 RPM reports as 15.
        int rpm = found ? (int) walker.driveSpeed() : 0;
        boolean jetJump = found && walker.jetJump;

        if (controls != null) {
            controls.receive(pilot, msg.keys, found, powered, rpm, jetJump);
        } else {
            // The old powered keys go in and the bits returned replace them, so each packet works
            // from what the last one left powered.
            station.setPoweredKeys(PilotStation.redstone(level, at, pilot.getUUID(), station::frequency,
                    msg.keys, station.poweredKeys()));
            station.showKeys(msg.keys);
        }
        PacketDistributor.sendToPlayer(pilot, new PilotStatusPayload(found, powered, rpm, jetJump));
    }

    /** Forgets the remote pilots' powered keys when the server stops. */
    public static void clear() {
        // Every remote pilot's entry is dropped, and the next packet from each pilot creates a
        // fresh zeroed one.
        POWERED.clear();
    }
}
