// Stand-in for PlayerAnimationLib's MirrorModifier: plays a clip mirrored left to right.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.function.Consumer;

public class MirrorModifier extends AbstractModifier {
    @Override
    public void get3DTransform(final PlayerAnimBone bone, final Consumer<PlayerAnimBone> inner) {
        // A left bone takes its right twin's pose, reflected in the body's YZ plane. The twin starts from the bone's
        // own pose reflected, so a bone the clip leaves alone keeps its pose.
        final PlayerAnimBone twin = new PlayerAnimBone(mirror(bone.getName()));
        reflect(bone, twin);
        inner.accept(twin);
        reflect(twin, bone);
    }

    private static void reflect(final PlayerAnimBone from, final PlayerAnimBone to) {
        to.position.set(-from.position.x, from.position.y, from.position.z);
        to.rotation.set(from.rotation.x, -from.rotation.y, -from.rotation.z);
        to.scale.set(from.scale);
    }

    private static String mirror(final String name) {
        if (name.startsWith("left")) return "right" + name.substring(4);
        if (name.startsWith("right")) return "left" + name.substring(5);
        return name;
    }
}
