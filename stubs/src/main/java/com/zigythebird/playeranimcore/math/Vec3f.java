// Stand-in for PlayerAnimationLib's Vec3f: an immutable float vector.
package com.zigythebird.playeranimcore.math;

public record Vec3f(float x, float y, float z) {
    public static final Vec3f ZERO = new Vec3f(0, 0, 0);
}
