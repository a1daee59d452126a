// Stand-in for PlayerAnimationLib's Animation: a decoded clip (length in ticks, bone tracks, loop type).
package com.zigythebird.playeranimcore.animation;

import com.zigythebird.playeranimcore.animation.keyframe.BoneAnimation;
import com.zigythebird.playeranimcore.math.Vec3f;

import java.util.Map;

/**
 * @param data      extra values of the clip, e.g. its "name"
 * @param keyFrames instruction keys: time in ticks to the instruction text
 * @param bones     bone pivots, where the clip names them
 * @param parents   bone to parent bone, where the clip names them
 */
public record Animation(Map<String, String> data, float length, LoopType loopType,
                        Map<String, BoneAnimation> boneAnimations, Map<Float, String> keyFrames,
                        Map<String, Vec3f> bones, Map<String, String> parents) {

    public BoneAnimation getBone(final String name) {
        return boneAnimations.get(name);
    }

    public enum LoopType {
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME,
        LOOP;

        /** Whether the clip starts over once it reaches its end. */
        public boolean shouldPlayAgain(final AnimationController controller, final Animation animation) {
            return this == LOOP;
        }
    }
}
