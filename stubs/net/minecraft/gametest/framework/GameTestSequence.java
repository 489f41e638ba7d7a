// Stand-in for Minecraft 1.21.1: timed steps of a game test (GameTestSequence).
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

public class GameTestSequence {
    private record Step(int ticks, Runnable each) {}

    private final GameTestHelper helper;
    private final Deque<Step> steps = new ArrayDeque<>();
    private int elapsed;

    GameTestSequence(GameTestHelper helper) { this.helper = helper; }

    public GameTestSequence thenIdle(int ticks) { steps.add(new Step(ticks, () -> {})); return this; }
    public GameTestSequence thenExecute(Runnable task) { steps.add(new Step(1, task)); return this; }
    // Runs the task on each of the next ticks.
    public GameTestSequence thenExecuteFor(int ticks, Runnable task) { steps.add(new Step(ticks, task)); return this; }
    public void thenSucceed() { steps.add(new Step(1, helper::succeed)); }

    void tick() {
        Step step = steps.peek();
        if (step == null) return;
        step.each().run();
        if (++elapsed >= step.ticks()) { steps.poll(); elapsed = 0; }
    }
}
