/*
 * Checks that a segment is finite, at most 64 blocks long and within 3e7 horizontally, then that
 * every 16-block chunk column in its horizontal bounding rectangle is loaded.
 */
package dev.elrerel.immersivetreechop.physics;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SafeRay {
    public static boolean loaded(Level level, Vec3 from, Vec3 to) {
        // 4096 is 64 squared.
        if (!finite(from) || !finite(to) || from.distanceToSqr(to) > 4096
                || Math.abs(from.x) > 3e7 || Math.abs(from.z) > 3e7
                || Math.abs(to.x) > 3e7 || Math.abs(to.z) > 3e7) return false;
        // For example, x from 10 to 40 spans chunk columns 0 through 2.
        int minX = (int) Math.floor(Math.min(from.x, to.x) / 16);
        int maxX = (int) Math.floor(Math.max(from.x, to.x) / 16);
        int minZ = (int) Math.floor(Math.min(from.z, to.z) / 16);
        int maxZ = (int) Math.floor(Math.max(from.z, to.z) / 16);
        for (int x = minX; x <= maxX; x++)
        for (int z = minZ; z <= maxZ; z++)
            if (!level.hasChunkAt(new BlockPos(x * 16, 0, z * 16))) return false;
        return true;
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    private SafeRay() {}
}
