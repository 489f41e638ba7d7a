// Stand-in for NeoForge 21.1: the mouse sensitivity used to turn the player this frame (CalculatePlayerTurnEvent).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class CalculatePlayerTurnEvent extends Event {
    public CalculatePlayerTurnEvent(double mouseSensitivity, boolean cinematicCameraEnabled) {}

    /**
     * This does nothing here; NeoForge stores the value for the turn.
     */
    public void setMouseSensitivity(double mouseSensitivity) {}
}
