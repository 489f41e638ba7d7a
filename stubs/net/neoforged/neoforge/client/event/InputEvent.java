// Stand-in for NeoForge 21.1: mouse and key input (InputEvent).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaY) { this.scrollDeltaY = scrollDeltaY; }

        public double getScrollDeltaY() { return scrollDeltaY; }
    }

    /** A use, attack or pick click about to act; cancelling stops it, swingHand says whether the hand swings. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final KeyMapping keyMapping;

        public InteractionKeyMappingTriggered(KeyMapping keyMapping, InteractionHand hand) {
            // The hand is dropped here; NeoForge keeps it for getHand.
            this.keyMapping = keyMapping;
        }

        public boolean isAttack() { return keyMapping == Minecraft.getInstance().options.keyAttack; }
        public boolean isUseItem() { return keyMapping == Minecraft.getInstance().options.keyUse; }
        /**
         * The value is ignored here; NeoForge stores it for shouldSwingHand.
         */
        public void setSwingHand(boolean swingHand) {}
    }
}
