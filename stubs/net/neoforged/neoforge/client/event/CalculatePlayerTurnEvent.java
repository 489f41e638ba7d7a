// Stand-in for NeoForge 21.1: the mouse sensitivity used to turn the player this frame (CalculatePlayerTurnEvent).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class CalculatePlayerTurnEvent extends Event {
    private double mouseSensitivity;
    private boolean cinematicCameraEnabled;

    public CalculatePlayerTurnEvent(double mouseSensitivity, boolean cinematicCameraEnabled) {
        this.mouseSensitivity = mouseSensitivity;
        this.cinematicCameraEnabled = cinematicCameraEnabled;
    }

    public double getMouseSensitivity() { return mouseSensitivity; }
    public void setMouseSensitivity(double mouseSensitivity) { this.mouseSensitivity = mouseSensitivity; }
    public boolean getCinematicCameraEnabled() { return cinematicCameraEnabled; }
    public void setCinematicCameraEnabled(boolean enabled) { this.cinematicCameraEnabled = enabled; }
}
