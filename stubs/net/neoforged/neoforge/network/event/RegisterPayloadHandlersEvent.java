// Stand-in for NeoForge: the mod-bus event where network payloads are registered (RegisterPayloadHandlersEvent).
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    private final List<String> registered = new ArrayList<>();

    public RegisterPayloadHandlersEvent() {}

    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version, false, registered::add); }

    /** Glue: one line per registered payload. */
    public List<String> registered() { return registered; }
}
