// Stand-in for PlayerAnimationLib's AnimationController: plays one clip at a time (triggered or chosen by its
// state handler) and samples its bone tracks, through its modifiers, at tick - startAnimFrom + partial tick.
package com.zigythebird.playeranimcore.animation;

import com.zigythebird.playeranimcore.animation.keyframe.BoneAnimation;
import com.zigythebird.playeranimcore.animation.keyframe.KeyframeStack;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.enums.PlayState;
import com.zigythebird.playeranimcore.math.Vec3f;
import com.zigythebird.playeranimcore.molang.MolangLoader;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.joml.Vector3f;

public abstract class AnimationController {
    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(AnimationController controller, AnimationData state, AnimationSetter setter);
    }

    @FunctionalInterface
    public interface AnimationSetter {
        void setAnimation(Animation animation);
    }

    private final AnimationStateHandler handler;
    private final Map<String, Vec3f> bonePivots;
    private final MolangLoader.Engine engine;
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private final Set<String> registeredBones = new LinkedHashSet<>();
    /** The controller's clock in ticks, and the tick the current clip started at. */
    protected float tick;
    protected float startAnimFrom;
    private Animation triggered;
    private Animation current;
    private float animationTime;

    protected AnimationController(final AnimationStateHandler handler, final Map<String, Vec3f> bonePivots,
                                  final Function<AnimationController, MolangLoader.Engine> engine) {
        this.handler = handler;
        this.bonePivots = bonePivots;
        this.engine = engine.apply(this);
        registerBones();
    }

    /** Names the bones this controller animates, with {@link #registerPlayerAnimBone(String)}. */
    public abstract void registerBones();

    protected PlayerAnimBone registerPlayerAnimBone(final String name) {
        registeredBones.add(name);
        return new PlayerAnimBone(name);
    }

    public Vec3f getBonePosition(final String name) {
        return bonePivots.getOrDefault(name, Vec3f.ZERO);
    }

    public void addModifierLast(final AbstractModifier modifier) { modifiers.add(modifier); }
    public void removeAllModifiers() { modifiers.clear(); }

    /** Plays the clip from the controller's current tick, ahead of whatever the state handler picks. */
    public void triggerAnimation(final Animation animation) {
        triggered = animation;
        current = animation;
        startAnimFrom = tick;
        animationTime = 0;
    }

    public void stopTriggeredAnimation() {
        if (current == triggered) current = null;
        triggered = null;
    }

    public void stop() {
        current = null;
    }

    /** Advances the controller's clock by one tick. */
    public void tick() { tick++; }

    public boolean isActive() { return current != null; }

    /** Clip time in ticks of the last processed frame. */
    public float getAnimationTime() { return animationTime; }

    /**
     * Keyframe instructions and Molang are never run here; the library's controller evaluates both
     * while a clip plays.
     */
    public void process(final AnimationData state) {
        if (triggered == null && handler.handle(this, state, this::start) == PlayState.STOP) current = null;
        if (current == null) return;
        float time = tick - startAnimFrom + state.getPartialTick();
        final float length = current.length();
        if (time >= length) {
            if (current.loopType().shouldPlayAgain(this, current) && length > 0) time %= length;
            else if (current.loopType() == Animation.LoopType.HOLD_ON_LAST_FRAME) time = length;
            else {
                // A clip played once is over: the bones go back to their own pose.
                stopTriggeredAnimation();
                current = null;
                return;
            }
        }
        animationTime = Math.max(0, time);
    }

    /** Writes the playing clip's pose of the bone into it; the bone is left alone when nothing plays. */
    public void get3DTransform(final PlayerAnimBone bone) {
        if (current != null) transform(bone, 0);
    }

    private void transform(final PlayerAnimBone bone, final int modifier) {
        if (modifier < modifiers.size()) {
            modifiers.get(modifier).get3DTransform(bone, inner -> transform(inner, modifier + 1));
            return;
        }
        final BoneAnimation track = current == null ? null : current.getBone(bone.getName());
        if (track == null) return;
        sample(track.rotationKeyFrames(), bone.rotation);
        sample(track.positionKeyFrames(), bone.position);
        sample(track.scaleKeyFrames(), bone.scale);
    }

    private void sample(final KeyframeStack stack, final Vector3f out) {
        out.set(KeyframeStack.sample(stack.xKeyframes(), animationTime, out.x),
                KeyframeStack.sample(stack.yKeyframes(), animationTime, out.y),
                KeyframeStack.sample(stack.zKeyframes(), animationTime, out.z));
    }

    private void start(final Animation animation) {
        if (animation == current) return;
        current = animation;
        startAnimFrom = tick;
        animationTime = 0;
    }
}
