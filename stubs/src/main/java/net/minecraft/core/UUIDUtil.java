// Stand-in for net.minecraft.core.UUIDUtil: UUIDs as four-int arrays, as the game stores them.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.IntArrayTag;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.of(id -> new IntArrayTag(uuidToIntArray(id)),
            tag -> tag instanceof IntArrayTag a && a.size() == 4 ? Optional.of(uuidFromIntArray(a.getAsArray())) : Optional.empty());

    private UUIDUtil() { }

    public static int[] uuidToIntArray(final UUID id) {
        final long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        return new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo};
    }
    public static UUID uuidFromIntArray(final int[] a) {
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
}
