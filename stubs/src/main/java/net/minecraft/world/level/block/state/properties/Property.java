// Stand-in for net.minecraft.world.level.block.state.properties.Property: a named block state property with a fixed list of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(final String name, final Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return clazz; }

    /** Every value, in order; the first one is a new block's starting value. */
    public abstract List<T> getPossibleValues();

    /** The saved name of a value. */
    public abstract String getName(T value);

    /** The value whose saved name is {@code name}, if any. */
    public Optional<T> getValue(final String name) {
        return getPossibleValues().stream().filter(value -> getName(value).equals(name)).findFirst();
    }

    /**
     * Gives only the name, where Minecraft also lists the value class and the values, so error
     * messages read shorter here.
     */
    @Override
    public String toString() { return name; }
}
