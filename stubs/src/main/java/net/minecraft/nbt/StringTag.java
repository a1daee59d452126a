// Stand-in for net.minecraft.nbt.StringTag: a string NBT value (modified UTF-8 on disk).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(final String value) { return new StringTag(value); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public void write(final DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public Tag copy() { return this; }
    @Override public Optional<String> asString() { return Optional.of(value); }
    /**
     * Escapes only double quotes; Minecraft also escapes backslashes and may single-quote.
     */
    @Override public String toString() { return '"' + value.replace("\"", "\\\"") + '"'; }
}
