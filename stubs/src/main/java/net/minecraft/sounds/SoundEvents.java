// Stand-in for net.minecraft.sounds.SoundEvents: the vanilla sounds the code and the block sound types name.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent ITEM_PICKUP = register("entity.item.pickup");
    public static final SoundEvent WOOD_STEP = register("block.wood.step");

    private SoundEvents() { }

    private static SoundEvent register(final String name) {
        final Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
