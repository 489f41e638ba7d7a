// Stand-in for Minecraft 1.21.1: a running game test's level, origin, schedule and outcome (GameTestHelper).
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Runnable> onTick = new ArrayList<>();
    private long tick;
    private boolean done;
    @Nullable private Throwable error;

    public GameTestHelper(ServerLevel level, BlockPos origin) { this.level = level; this.origin = origin; }

    public ServerLevel getLevel() { return level; }
    public BlockPos absolutePos(BlockPos relative) { return origin.offset(relative); }
    public BlockPos relativePos(BlockPos absolute) { return absolute.subtract(origin); }
    public long getTick() { return tick; }
    public boolean isDone() { return done; }
    @Nullable public Throwable getError() { return error; }

    public void succeed() { done = true; }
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

    // Glue: one game tick of the test; a thrown failure ends it.
    public void tick() {
        if (done) return;
        tick++;
        try {
            for (Runnable r : new ArrayList<>(onTick)) if (!done) r.run();
        } catch (Throwable t) {
            error = t;
            done = true;
        }
    }
}
