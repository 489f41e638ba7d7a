// Stand-in for Minecraft 1.21.1: a game test's level and schedule (GameTestHelper).
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class GameTestHelper {
    private final ServerLevel level;
    private final List<Runnable> onTick = new ArrayList<>();
    private long tick;

    public GameTestHelper(ServerLevel level, BlockPos origin) { this.level = level; }

    public ServerLevel getLevel() { return level; }

    /**
     * Does nothing in this stub, unlike the game, where it ends the test as passed.
     */
    public void succeed() {}
    public void fail(String message) { throw new GameTestAssertException(message); }
    public void runAfterDelay(long delay, Runnable task) {
        long at = tick + delay;
        onTick.add(new Runnable() {
            @Override public void run() { if (tick >= at) { onTick.remove(this); task.run(); } }
        });
    }
    // Checks each tick until the check stops throwing, then succeeds.
    public void succeedWhen(Runnable check) {
        onTick.add(() -> {
            try { check.run(); succeed(); } catch (GameTestAssertException notYet) { /* checked again next tick */ }
        });
    }
    public GameTestSequence startSequence() { GameTestSequence s = new GameTestSequence(this); onTick.add(s::tick); return s; }
}
