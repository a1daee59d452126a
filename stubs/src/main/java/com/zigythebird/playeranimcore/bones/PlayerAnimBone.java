// Stand-in for PlayerAnimationLib's PlayerAnimBone: a named bone whose pose a controller fills in.
package com.zigythebird.playeranimcore.bones;

import org.joml.Vector3f;

public class PlayerAnimBone {
    private final String name;
    /** Offset in pixels, rotation in radians, scale as a factor (1 = unchanged). */
    public final Vector3f position = new Vector3f();
    public final Vector3f rotation = new Vector3f();
    public final Vector3f scale = new Vector3f(1, 1, 1);

    public PlayerAnimBone(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
