/*
 * Eases tick ages into widths and alphas through a clamped smoothstep that maps non-finite input
 * to 0.
 */
package dev.elrerel.immersivetreechop.animation;

public final class LandingTransition {
    public static final int TREE_TICKS = 10;
    public static final int SEGMENT_TICKS = 12;
    public static final int PICKUP_TICKS = 24;

    private LandingTransition() {
    }

    /**
     * Example: 0.5 gives 0.25 × 2 = 0.5.
     */
    public static float smooth(float value) {
        if (!Float.isFinite(value)) {
            return 0;
        }
        var t = Math.max(0, Math.min(1, value));
        return t * t * (3 - 2 * t);
    }

    // Narrows the half width slightly as the segment settles.
    public static double halfWidth(float age) {
        return 0.5 + (0.46 - 0.5) * smooth(age / SEGMENT_TICKS);
    }

    /**
     * Negative age keeps full opacity; age 5 gives 0.5, age 10 or later 0.
     */
    public static float foliageAlpha(float age) {
        return age < 0 ? 1 : 1 - smooth(age / TREE_TICKS);
    }

    /**
     * Fades in over 4 ticks and out from 20% of lifetime; lifetime 20, age 12: lift 1, settle 1 −
     * smooth(0.5) = 0.5, giving 0.08.
     */
    public static float dustAlpha(float age, float lifetime) {
        if (lifetime <= 0 || !Float.isFinite(lifetime) || !Float.isFinite(age) || age <= 0 || age >= lifetime) {
            return 0;
        }
        var lift = smooth(age / 4);
        var settle = 1 - smooth((age / lifetime - 0.2F) / 0.8F);
        return 0.16F * lift * settle;
    }
}
