// Stand-in for PlayerAnimationLib's AbstractModifier: a step between a controller's clip and the pose it gives.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.function.Consumer;

public abstract class AbstractModifier {
    /** Fills the bone's pose, asking inner for the pose of the clip (or of the next modifier). */
    public abstract void get3DTransform(PlayerAnimBone bone, Consumer<PlayerAnimBone> inner);
}
