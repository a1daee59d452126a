// Stand-in for PlayerAnimationLib's MolangLoader: makes the (expression-free) engine a controller evaluates with.
package com.zigythebird.playeranimcore.molang;

import com.zigythebird.playeranimcore.animation.AnimationController;

public final class MolangLoader {
    private MolangLoader() {
    }

    /** The stand-in's clips hold plain numbers, so an engine only records whom it serves. */
    public record Engine(AnimationController controller) {
    }

    public static Engine createNewEngine(final AnimationController controller) {
        return new Engine(controller);
    }
}
