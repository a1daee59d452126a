// Stand-in for PlayerAnimationLib's Keyframe: one value of one channel at a time in ticks.
package com.zigythebird.playeranimcore.animation.keyframe;

public record Keyframe(float time, float value) {
}
