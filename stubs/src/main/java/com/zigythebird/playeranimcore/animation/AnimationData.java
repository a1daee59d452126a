// Stand-in for PlayerAnimationLib's AnimationData: the per-frame input of a controller.
package com.zigythebird.playeranimcore.animation;

public class AnimationData {
    private final float velocity;
    private float partialTick;
    private final boolean firstPersonPass;

    public AnimationData(final float velocity, final float partialTick, final boolean firstPersonPass) {
        this.velocity = velocity;
        this.partialTick = partialTick;
        this.firstPersonPass = firstPersonPass;
    }

    public float getPartialTick() { return partialTick; }
    public void setPartialTick(final float partialTick) { this.partialTick = partialTick; }

    public AnimationData copy() {
        return new AnimationData(velocity, partialTick, firstPersonPass);
    }
}
