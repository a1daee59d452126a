// Stand-in for PlayerAnimationLib's PlayerAnimationFactory: the registered animation layers, by id and priority.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranimcore.animation.AnimationController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

public final class PlayerAnimationFactory {
    public static final PlayerAnimationFactory ANIMATION_DATA_FACTORY = new PlayerAnimationFactory();

    @FunctionalInterface
    public interface DataHolder {
        AnimationController invoke(Avatar avatar);
    }

    record Layer(Identifier id, int priority, DataHolder factory) {
    }

    private final List<Layer> layers = new ArrayList<>();

    /** Every avatar gets a controller from this factory; higher priorities are applied later. */
    public void registerFactory(final Identifier id, final int priority, final DataHolder factory) {
        layers.removeIf(layer -> layer.id().equals(id));
        layers.add(new Layer(id, priority, factory));
        layers.sort(Comparator.comparingInt(Layer::priority));
    }

    List<Layer> layers() {
        return layers;
    }
}
