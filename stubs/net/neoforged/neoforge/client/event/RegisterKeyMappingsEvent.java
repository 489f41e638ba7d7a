// Stand-in for NeoForge 21.1: key mapping registration (RegisterKeyMappingsEvent).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    /** Glue: the mappings in registration order. */
    public final List<KeyMapping> mappings = new ArrayList<>();

    public RegisterKeyMappingsEvent() {}

    /**
     * The mapping is only recorded here; NeoForge adds it to the options' key mappings.
     */
    public void register(KeyMapping mapping) { mappings.add(mapping); }

    public List<String> registered() {
        List<String> out = new ArrayList<>();
        for (KeyMapping k : mappings) out.add("key mapping " + k.getName());
        return out;
    }
}
