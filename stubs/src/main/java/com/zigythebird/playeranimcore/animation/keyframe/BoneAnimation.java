// Stand-in for PlayerAnimationLib's BoneAnimation: the rotation, position and scale tracks of one bone.
package com.zigythebird.playeranimcore.animation.keyframe;

public record BoneAnimation(String bone, KeyframeStack rotationKeyFrames, KeyframeStack positionKeyFrames,
                            KeyframeStack scaleKeyFrames) {
}
