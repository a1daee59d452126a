// Stand-in for PlayerAnimationLib's KeyframeStack: the x, y and z keyframes of a bone channel, sampled linearly.
package com.zigythebird.playeranimcore.animation.keyframe;

import java.util.List;

public record KeyframeStack(List<Keyframe> xKeyframes, List<Keyframe> yKeyframes, List<Keyframe> zKeyframes) {
    public static final KeyframeStack EMPTY = new KeyframeStack(List.of(), List.of(), List.of());

    public boolean isEmpty() {
        return xKeyframes.isEmpty() && yKeyframes.isEmpty() && zKeyframes.isEmpty();
    }

    /** Value of one channel at a time in ticks: held before the first and after the last key. */
    public static float sample(final List<Keyframe> keys, final float time, final float fallback) {
        if (keys.isEmpty()) return fallback;
        Keyframe previous = keys.getFirst();
        if (time <= previous.time()) return previous.value();
        for (final Keyframe next : keys) {
            if (time < next.time()) {
                final float span = next.time() - previous.time();
                final float t = span <= 0 ? 1 : (time - previous.time()) / span;
                // Always linear here; the library applies each keyframe's easing type.
                return previous.value() + (next.value() - previous.value()) * t;
            }
            previous = next;
        }
        return previous.value();
    }
}
