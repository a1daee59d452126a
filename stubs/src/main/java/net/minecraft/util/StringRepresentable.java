// Stand-in for net.minecraft.util.StringRepresentable: a value with a lower-case serialized name (enum properties, NBT).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
