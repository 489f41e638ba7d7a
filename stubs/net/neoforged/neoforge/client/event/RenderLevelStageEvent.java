// Stand-in for NeoForge 21.1: one stage of drawing the level (RenderLevelStageEvent).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Camera camera;
    private final DeltaTracker partialTick;
    private final Matrix4f modelViewMatrix;

    public RenderLevelStageEvent(Stage stage, Camera camera, DeltaTracker partialTick, Matrix4f modelViewMatrix) {
        this.stage = stage;
        this.camera = camera;
        this.partialTick = partialTick;
        this.modelViewMatrix = modelViewMatrix;
    }

    public Stage getStage() { return stage; }
    public Camera getCamera() { return camera; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }

    public static final class Stage {
        /**
         * AFTER_LEVEL is the only stage here; NeoForge defines many more, such as after sky or
         * after particles.
         */
        public static final Stage AFTER_LEVEL = new Stage("after_level");

        private final String name;

        private Stage(String name) { this.name = name; }

        @Override public String toString() { return name; }
    }
}
