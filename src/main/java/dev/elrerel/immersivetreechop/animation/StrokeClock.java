/*
 * Maps elapsed ticks of a stroke of any duration onto a 20-tick clip, landing its contact frame at
 * half the duration.
 */
package dev.elrerel.immersivetreechop.animation;

public final class StrokeClock {
    public static final float CONTACT = 10;
    public static final float LENGTH = 20;

    private StrokeClock() {
    }

    public static float clipTicks(float elapsed, int duration) {
        var length = Math.max(2, duration);
        var contact = length / 2;
        if (!Float.isFinite(elapsed) || elapsed <= 0) {
            return 0;
        }
        if (elapsed >= length) {
            return LENGTH;
        }
        // Duration 7: contact is 3 by integer division, so elapsed 3 gives 10 and elapsed 5 gives
        // 10 + 2 × 10 / 4 = 15.
        return elapsed <= contact
                ? elapsed * CONTACT / contact
                : CONTACT + (elapsed - contact) * CONTACT / (length - contact);
    }
}
