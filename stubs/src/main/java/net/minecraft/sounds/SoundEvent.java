// Stand-in for net.minecraft.sounds.SoundEvent: a named sound, with an optional fixed range.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static SoundEvent createVariableRangeEvent(final Identifier location) { return new SoundEvent(location, Optional.empty()); }
}
