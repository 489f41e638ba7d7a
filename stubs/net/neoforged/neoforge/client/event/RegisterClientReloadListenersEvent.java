// Stand-in for NeoForge 21.1: client resource reload listener registration (RegisterClientReloadListenersEvent).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    /** Glue: the listeners in registration order. */
    public final List<PreparableReloadListener> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {}

    /**
     * The listener is only recorded here; NeoForge adds it to the client resource manager.
     */
    public void registerReloadListener(PreparableReloadListener listener) { listeners.add(listener); }

    public List<String> registered() {
        List<String> out = new ArrayList<>();
        for (PreparableReloadListener l : listeners) out.add("reload listener " + l.getClass().getName());
        return out;
    }
}
