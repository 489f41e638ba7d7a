// Stand-in for NeoForge 21.1: the local player's movement input after the keys are read (MovementInputUpdateEvent).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.Input;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public class MovementInputUpdateEvent extends Event {
    private final Input input;

    public MovementInputUpdateEvent(Player player, Input input) {
        // The player is dropped here; NeoForge returns it from getEntity.
        this.input = input;
    }

    public Input getInput() { return input; }
}
