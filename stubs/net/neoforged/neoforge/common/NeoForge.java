// Stand-in for NeoForge: the game event bus (NeoForge.EVENT_BUS), built with the real bus library.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    /** Mod-bus events are refused here, as on the real game bus; a listener's exception reaches the poster. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().setExceptionHandler((bus, event, listeners, i, t) -> {}).classChecker(type -> {
        if (IModBusEvent.class.isAssignableFrom(type))
            throw new IllegalArgumentException(type + " is a mod-bus event, not a game-bus event");
    }).build();

    private NeoForge() {}
}
