package dev.elrerel.immersivetreechop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.gametest.framework.GameTestRunner;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;

/** Job 15: the registered game tests run on the stand-in's runner. */
class GameTestsTest {
    /**
     * Vanilla behaviour the stand-in does not model: the two decoder tests need the authored clip
     * (the shipped one is a blank placeholder), one needs bone meal growing a sapling and one the
     * world generator growing mega trees.
     */
    private static final Set<String> NOT_MODELLED = Set.of(
            "timberfall:chopanimationtests.blockbenchassetdecodeswithbotharmsandbody",
            "timberfall:chopanimationtests.decodedstrokeaccelerateslaterallyandpausesatcontact",
            "timberfall:gameplayfixtests.actualbonemealgrowthremainschoppable",
            "timberfall:treerecognitiontests.vanillamegasprucepineandjunglerecognizeeverytrunkcorner");

    @Test
    void everyRegisteredGameTestRunsAndPassesWhereTheStandInModelsTheGame() {
        // No client is joined; the game tests only need the server level.
        try (Game game = new Game(false)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The runner's log is captured so a failing assertion can print it as its message.
            var results = GameTestRunner.runAll(game.level, StandInLoader.gameTests(), new PrintStream(out, true));
            // Must match the 90 registered tests counted in LoadTest.
            assertEquals(90, results.size());
            // The failures must be exactly this set. Both a new failure and a known one that
            // starts passing break the test.
            assertEquals(NOT_MODELLED, results.stream().filter(result -> !result.passed())
                    .map(result -> result.id().toString()).collect(Collectors.toSet()), out.toString());
            // The summary is the last line of the log: 86 plus 4 is the 90 above.
            assertEquals("86 passed, 4 failed", out.toString().strip().lines().reduce((a, b) -> b).orElseThrow());
        }
    }
}
