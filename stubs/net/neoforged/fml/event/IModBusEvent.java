// Stand-in for NeoForge FML: marks events that are posted on a mod's own bus (IModBusEvent).
package net.neoforged.fml.event;

public interface IModBusEvent {
}
