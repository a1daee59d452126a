// Stand-in for PlayerAnimationLib's PlayerAnimationAccess: each avatar's animation layers, made on first use
// from the registered factories; the host ticks and processes them as the client does each tick and frame.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranimcore.animation.AnimationController;
import com.zigythebird.playeranimcore.animation.AnimationData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

public final class PlayerAnimationAccess {
    private static final Map<Avatar, Map<Identifier, AnimationController>> LAYERS = new WeakHashMap<>();

    private PlayerAnimationAccess() {
    }

    public static AnimationController getPlayerAnimationLayer(final Avatar avatar, final Identifier id) {
        return layers(avatar).get(id);
    }

    /** Host side: advances each layer's clock by one tick. */
    public static void tick(final Avatar avatar) {
        for (final AnimationController layer : layers(avatar).values()) layer.tick();
    }

    /** Host side: processes each layer, lowest priority first, for a frame at the partial tick. */
    public static void process(final Avatar avatar, final float partialTick) {
        // Velocity is always 0 and the pass is never first-person here; the library's client
        // passes the avatar's own values.
        for (final AnimationController layer : layers(avatar).values())
            layer.process(new AnimationData(0, partialTick, false));
    }

    private static synchronized Map<Identifier, AnimationController> layers(final Avatar avatar) {
        return LAYERS.computeIfAbsent(avatar, key -> {
            final Map<Identifier, AnimationController> made = new LinkedHashMap<>();
            for (final PlayerAnimationFactory.Layer layer : PlayerAnimationFactory.ANIMATION_DATA_FACTORY.layers())
                made.put(layer.id(), layer.factory().invoke(key));
            return made;
        });
    }
}
