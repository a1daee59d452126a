// Stand-in for net.minecraft.gametest.framework.GameTestAssertException: a failed game test assertion.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(final String message) {
        super(message);
    }
}
