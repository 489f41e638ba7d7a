// Stand-in for Ponder: builds a ponder scene; keeps its steps, shows nothing.
package net.createmod.ponder.api.scene;

import java.util.ArrayList;
import java.util.List;

public class SceneBuilder {
    public final List<String> steps = new ArrayList<>();

    /**
     * Ignored here; Ponder sets the scene title.
     */
    public void title(String id, String title) {}

    public void idle(int ticks) { steps.add("idle " + ticks); }
}
