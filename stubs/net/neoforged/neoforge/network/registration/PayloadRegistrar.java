// Stand-in for NeoForge: registers payload types with their codec and handler (PayloadRegistrar).
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** Every registered payload by id; PacketDistributor sends through these. */
    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new LinkedHashMap<>();

    private final String version;
    private final boolean optional;
    private final Consumer<String> log;

    /**
     * The optional flag and the log sink are extra constructor arguments in this stub; NeoForge's
     * registrar is built from the version alone and gets optional through its own method.
     */
    public PayloadRegistrar(String version, boolean optional, Consumer<String> log) {
        this.version = version;
        this.optional = optional;
        this.log = log;
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toServer, boolean toClient, String version, boolean optional) {}

    /** Glue: the registration of a payload id, or null. */
    public static Registration<?> registration(ResourceLocation id) { return REGISTERED.get(id); }

    private <T extends CustomPacketPayload> PayloadRegistrar add(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer, boolean toClient) {
        // A repeated payload id silently replaces the earlier registration in this stub, whereas
        // NeoForge refuses to register the same payload id twice.
        REGISTERED.put(type.id(), new Registration<>(type, codec, handler, toServer, toClient, version, optional));
        log.accept(type.id() + " " + (toServer ? toClient ? "both ways" : "to server" : "to client") + " (version " + version + ")");
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, true, false);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, false, true);
    }
}
