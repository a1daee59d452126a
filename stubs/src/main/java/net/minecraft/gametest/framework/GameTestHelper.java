// Stand-in for net.minecraft.gametest.framework.GameTestHelper: what a game test sees of its run (level, area,
// assertions, scheduled steps, mock players) and how it reports success or failure to the runner.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class GameTestHelper {
    private record Step(long tick, Runnable action) {}

    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Step> steps = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    private String failure;

    /** Host: a helper for a test whose area starts at origin. */
    public GameTestHelper(final ServerLevel level, final BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() { return level; }

    /** A position in the test's area, given relative to the area's origin. */
    public BlockPos absolutePos(final BlockPos relative) { return origin.offset(relative); }

    /** A survival-style player that is not connected and not placed in the level. */
    public Player makeMockPlayer(final GameType gameType) {
        final ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "test-mock-player"));
        player.setGameMode(gameType);
        return player;
    }

    public void assertTrue(final boolean condition, final String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void succeed() {
        if (failure == null) succeeded = true;
    }

    /** Runs the action after the given number of ticks of this test. */
    public void runAfterDelay(final long delay, final Runnable action) {
        steps.add(new Step(tick + Math.max(0, delay), action));
    }

    // ---- runner side ----

    /** Host: runs part of the test, failing it on any exception or error. */
    public void runStep(final Runnable action) {
        if (isDone()) return;
        try {
            action.run();
        } catch (final GameTestAssertException e) {
            fail(e.getMessage());
        } catch (final Throwable e) {
            final StackTraceElement[] trace = e.getStackTrace();
            fail(e + (trace.length > 0 ? " at " + trace[0] : ""));
        }
    }

    /** Host: one tick of the test has passed; runs the steps now due, in the order they were scheduled. */
    public void tick() {
        tick++;
        for (final Step step : List.copyOf(steps)) {
            if (step.tick() > tick) continue;
            steps.remove(step);
            runStep(step.action());
        }
    }

    /**
     * Unlike the game's helper, which throws on fail, this one only records the message and
     * returns, so the calling test keeps running.
     */
    public void fail(final String message) {
        if (!isDone()) failure = message == null ? "failed" : message;
    }

    public long ticks() { return tick; }
    public boolean isDone() { return succeeded || failure != null; }
    public boolean succeeded() { return succeeded; }
    /** Why the test failed, or null. */
    public String failure() { return failure; }
}
