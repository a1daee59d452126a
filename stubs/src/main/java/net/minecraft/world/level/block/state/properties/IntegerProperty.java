// Stand-in for net.minecraft.world.level.block.state.properties.IntegerProperty: whole numbers from min to max.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.stream.IntStream;

public final class IntegerProperty extends Property<Integer> {
    private final List<Integer> values;

    private IntegerProperty(final String name, final int min, final int max) {
        super(name, Integer.class);
        this.values = IntStream.rangeClosed(min, max).boxed().toList();
    }

    public static IntegerProperty create(final String name, final int min, final int max) {
        if (min < 0 || max <= min) throw new IllegalArgumentException("bad range for " + name);
        return new IntegerProperty(name, min, max);
    }

    @Override public List<Integer> getPossibleValues() { return values; }

    @Override public String getName(final Integer value) { return value.toString(); }
}
