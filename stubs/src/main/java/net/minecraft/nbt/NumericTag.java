// Stand-in for net.minecraft.nbt.NumericTag: a tag holding a number, readable as any primitive.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();

    default byte byteValue() { return box().byteValue(); }
    default short shortValue() { return box().shortValue(); }
    default int intValue() { return box().intValue(); }
    default long longValue() { return box().longValue(); }
    default float floatValue() { return box().floatValue(); }
    default double doubleValue() { return box().doubleValue(); }
}
