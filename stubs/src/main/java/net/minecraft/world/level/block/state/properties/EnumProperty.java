// Stand-in for net.minecraft.world.level.block.state.properties.EnumProperty: one of an enum's constants, named by its serialized name.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.util.StringRepresentable;

public final class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;

    private EnumProperty(final String name, final Class<T> clazz, final List<T> values) {
        super(name, clazz);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(final String name, final Class<T> clazz) {
        return new EnumProperty<>(name, clazz, List.of(clazz.getEnumConstants()));
    }

    @Override public List<T> getPossibleValues() { return values; }

    @Override public String getName(final T value) { return value.getSerializedName(); }
}
