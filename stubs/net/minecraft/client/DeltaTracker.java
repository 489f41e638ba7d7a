// Stand-in for Minecraft 1.21.1: the partial tick of the frame (DeltaTracker).
package net.minecraft.client;

public class DeltaTracker {
    private final float partialTick;

    public DeltaTracker(float partialTick) { this.partialTick = partialTick; }

    /**
     * runsNormally is ignored here, unlike the game's timer.
     */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
}
