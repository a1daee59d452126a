// Stand-in for PlayerAnimationLib's PlayerAnimationController: an animation controller bound to an avatar,
// with the player's bones and first-person settings.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.animation.AnimationController;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.molang.MolangLoader;

import java.util.Map;

import net.minecraft.world.entity.Avatar;

public class PlayerAnimationController extends AnimationController {
    private static final String[] PLAYER_BONES = {"head", "body", "torso", "right_arm", "left_arm",
            "right_leg", "left_leg", "right_item", "left_item"};
    private final Avatar avatar;
    private boolean firstPersonFollowsCamera;
    private int firstPersonTransitionLength;
    private FirstPersonMode firstPersonMode = FirstPersonMode.NONE;
    private FirstPersonConfiguration firstPersonConfiguration = new FirstPersonConfiguration(true, false, true, false, false);

    public PlayerAnimationController(final Avatar avatar, final AnimationStateHandler handler) {
        super(handler, Map.of(), MolangLoader::createNewEngine);
        this.avatar = avatar;
    }

    @Override
    public void registerBones() {
        for (final String name : PLAYER_BONES) registerPlayerAnimBone(name);
    }

    public Avatar getAvatar() { return avatar; }

    /**
     * These first-person setters only store their values, which nothing in this stub reads,
     * whereas the library applies them when the player is drawn in first person.
     */
    public void setFirstPersonFollowsCamera(final boolean follows) { firstPersonFollowsCamera = follows; }
    public void setFirstPersonTransitionLength(final int ticks) { firstPersonTransitionLength = ticks; }
    public void setFirstPersonMode(final FirstPersonMode mode) { firstPersonMode = mode; }
    public void setFirstPersonConfiguration(final FirstPersonConfiguration configuration) { firstPersonConfiguration = configuration; }
}
