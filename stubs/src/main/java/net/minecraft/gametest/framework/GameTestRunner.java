// Stand-in for the game's test runner: runs every registered game test, one after another, each in its own
// area of a server level, ticking the server until the test succeeds, fails or times out.
package net.minecraft.gametest.framework;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;

public final class GameTestRunner {
    /** Test areas lie this far apart along X; each has a stone floor from -16 to +47 at its origin's height. */
    private static final int SPACING = 64;
    private static final int FLOOR_FROM = -16;
    private static final int FLOOR_TO = 48;

    public record Result(Identifier id, boolean passed, String message, long ticks) {}

    private GameTestRunner() {
    }

    /**
     * Loads the mod for a dedicated server, starts a server in a temporary world folder and runs the
     * registered tests whose id contains any of the arguments (all tests when there are none).
     */
    public static void main(final String[] args) throws IOException {
        final Path folder = Files.createTempDirectory("gametest");
        StandInLoader.load(Dist.DEDICATED_SERVER, folder);
        final MinecraftServer server = new MinecraftServer(folder.resolve("world"));
        StandInLoader.registerCommands(server);
        final Map<Identifier, GameTestInstance> tests = new LinkedHashMap<>();
        StandInLoader.gameTests().forEach((id, test) -> {
            boolean wanted = args.length == 0;
            for (final String filter : args) wanted |= id.toString().contains(filter);
            if (wanted) tests.put(id, test);
        });
        runAll(server.overworld(), tests, System.out);
        server.stopServer();
    }

    /** Runs the tests in order, printing PASS or FAIL for each and then "N passed, N failed". */
    public static List<Result> runAll(final ServerLevel level, final Map<Identifier, GameTestInstance> tests,
                                      final PrintStream out) {
        final List<Result> results = new ArrayList<>();
        int passed = 0;
        int index = 0;
        for (final Map.Entry<Identifier, GameTestInstance> test : tests.entrySet()) {
            final Result result = run(level, test.getKey(), test.getValue(), new BlockPos(index++ * SPACING, 0, 0));
            results.add(result);
            if (result.passed()) passed++;
            out.println(result.passed() ? "PASS " + result.id()
                    : "FAIL " + result.id() + " (tick " + result.ticks() + "): " + result.message());
        }
        out.println(passed + " passed, " + (results.size() - passed) + " failed");
        return results;
    }

    /** Runs one test with its area at origin. */
    public static Result run(final ServerLevel level, final Identifier id, final GameTestInstance test, final BlockPos origin) {
        final TestData<Holder<TestEnvironmentDefinition<?>>> info = test.info();
        prepareArea(level, origin);
        final GameTestHelper helper = new GameTestHelper(level, origin);
        final Runnable teardown = setup(info.environment().value(), level);
        try {
            for (int i = 0; i < info.setupTicks(); i++) level.getServer().tickServer();
            helper.runStep(() -> test.run(helper));
            while (!helper.isDone()) {
                if (helper.ticks() >= info.maxTicks()) {
                    helper.fail("did not succeed or fail within " + info.maxTicks() + " ticks");
                    break;
                }
                // An exception thrown while the server ticks (an entity's tick, an event handler)
                // fails the running test rather than the whole run.
                helper.runStep(level.getServer()::tickServer);
                helper.tick();
            }
        } finally {
            teardown.run();
            clearArea(level, origin);
        }
        return new Result(id, helper.succeeded(), helper.failure(), helper.ticks());
    }

    private static <T> Runnable setup(final TestEnvironmentDefinition<T> environment, final ServerLevel level) {
        final T saved = environment.setup(level);
        return () -> environment.teardown(level, saved);
    }

    /** The ground the test's template would stand on: one layer of stone under the area. */
    private static void prepareArea(final ServerLevel level, final BlockPos origin) {
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(FLOOR_FROM, 0, FLOOR_FROM), origin.offset(FLOOR_TO - 1, 0, FLOOR_TO - 1)))
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
    }

    /** Removes what the test left moving in its area (entities other than players), as the game clears a finished test. */
    private static void clearArea(final ServerLevel level, final BlockPos origin) {
        final AABB area = new AABB(origin.getX() + FLOOR_FROM, -4096, origin.getZ() + FLOOR_FROM,
                origin.getX() + FLOOR_TO, 4096, origin.getZ() + FLOOR_TO);
        for (final Entity entity : level.getEntities(null, area, entity -> !(entity instanceof Player))) entity.discard();
    }
}
