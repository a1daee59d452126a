/*
 * Adapts a chop animation to the off hand: a free hand returns the source itself, otherwise an
 * immutable copy drops the left arm and left item tracks so the clip stops moving them, keeping
 * all other fields.
 */
package dev.elrerel.immersivetreechop.animation;

import com.zigythebird.playeranimcore.animation.Animation;

import java.util.HashMap;
import java.util.Map;

public final class ChopClip {
    private ChopClip() {
    }

    public static Animation withFreeOffhand(Animation source, boolean free) {
        if (free) {
            return source;
        }
        var tracks = new HashMap<>(source.boneAnimations());
        tracks.remove("left_arm");
        tracks.remove("left_item");
        return new Animation(source.data(), source.length(), source.loopType(), Map.copyOf(tracks), source.keyFrames(), source.bones(), source.parents());
    }
}
