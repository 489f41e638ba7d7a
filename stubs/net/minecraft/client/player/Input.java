// Stand-in for Minecraft 1.21.1: the movement the player's keys ask for this tick (Input).
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up, down, left, right, jumping, shiftKeyDown;
}
