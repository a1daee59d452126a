// Stand-in for PlayerAnimationLib's MirrorModifier: plays a clip mirrored left to right.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.function.Consumer;

public class MirrorModifier extends AbstractModifier {
    @Override
    public void get3DTransform(final PlayerAnimBone bone, final Consumer<PlayerAnimBone> inner) {
        // A left bone takes its right twin's pose, reflected in the body's YZ plane.
        final PlayerAnimBone twin = new PlayerAnimBone(mirror(bone.getName()));
        inner.accept(twin);
        bone.position.set(-twin.position.x, twin.position.y, twin.position.z);
        bone.rotation.set(twin.rotation.x, -twin.rotation.y, -twin.rotation.z);
        bone.scale.set(twin.scale);
    }

    private static String mirror(final String name) {
        if (name.startsWith("left")) return "right" + name.substring(4);
        if (name.startsWith("right")) return "left" + name.substring(5);
        return name;
    }
}
