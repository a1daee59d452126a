package dev.elrerel.immersivetreechop.wood;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The wood of one cut log as 16 x 16 x 16 voxels. Bit x + 16 * (z + 16 * y) of the 64 longs is set
 * while that voxel is still solid, so layer y is the four longs 4y .. 4y + 3.
 */
public final class WoodVolume {
    private static final int SIZE = 16;
    /**
     * 4096 voxels over 64 bits each give 64 longs; LAYER is 256 voxels.
     */
    private static final int LONGS = SIZE * SIZE * SIZE / 64;
    private static final int LAYER = SIZE * SIZE;

    /**
     * An exposed face for meshing, in sixteenths of a block. Axis 0, 1, 2 is X, Y, Z; u and v are
     * the in-plane coordinates (Z and Y across an X face, X and Z across a Y face, X and Y across
     * a Z face). Outside faces lie on the block's own boundary; the rest are cut surfaces.
     */
    public record Face(int axis, int plane, int u0, int v0, int u1, int v1, boolean positive, boolean outside) {
    }

    private final long[] bits = new long[LONGS];
    private int revision;

    /** A whole, uncut block of wood. */
    public WoodVolume() {
        // Every bit set, so every voxel is solid.
        Arrays.fill(bits, -1L);
    }

    /** Reads what {@link #data()} wrote; missing longs count as empty, extra ones are ignored. */
    public WoodVolume(long[] data) {
        // Copied, so the caller's array is never shared with this volume.
        System.arraycopy(data, 0, bits, 0, Math.min(LONGS, data.length));
    }

    public long[] data() {
        // A copy, so callers cannot change voxels without revision moving.
        return bits.clone();
    }

    public WoodVolume copy() {
        return new WoodVolume(bits);
    }

    public int revision() {
        return revision;
    }

    public int count() {
        int count = 0;
        for (long word : bits) count += Long.bitCount(word);
        return count;
    }

    public boolean solid(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= SIZE || y >= SIZE || z >= SIZE) return false;
        final int index = index(x, y, z);
        // index >>> 6 picks the long and a long shift uses only the low 6 bits, e.g. index 70 is
        // bit 6 of long 1.
        return (bits[index >>> 6] & 1L << index) != 0;
    }

    /** Solid voxels of layer y, out of 256. */
    public int row(int y) {
        if (y < 0 || y >= SIZE) return 0;
        int count = 0;
        for (int i = 0; i < 4; i++) count += Long.bitCount(bits[y * 4 + i]);
        return count;
    }

    /** Solid fraction of the weakest layer: 1 for an uncut block, 0 once a layer is gone. */
    public float strength() {
        int weakest = LAYER;
        for (int y = 0; y < SIZE; y++) weakest = Math.min(weakest, row(y));
        // One layer with 64 solid voxels left gives 0.25, however whole the other layers are.
        return (float) weakest / LAYER;
    }

    /**
     * Horizontal direction towards the side where layer y has lost wood: the sum of the removed
     * voxels' offsets from the trunk axis (each at most about 1 long), divided by the 256 cells
     * of a layer. Zero for an intact layer or one cut evenly all round.
     */
    public Vec3 weaknessDirection(int y) {
        double x = 0, z = 0;
        for (int cz = 0; cz < SIZE; cz++) for (int cx = 0; cx < SIZE; cx++) {
            if (solid(cx, y, cz)) continue;
            // Offsets in half blocks, -0.9375 to 0.9375; removing only the x = 0 column of a layer
            // gives x = -15 / 256, about -0.059, and z 0.
            x += (cx + 0.5 - 8) / 8;
            z += (cz + 0.5 - 8) / 8;
        }
        return new Vec3(x / LAYER, 0, z / LAYER);
    }

    /**
     * Cuts an axe notch at a block-local contact point on the struck face and returns how many
     * voxels were removed. The notch is a wedge: as wide as the blade across the face, deepest at
     * the contact point and narrowing vertically as it goes in. More power cuts deeper and wider.
     * The seed roughens only the layers above and below the contact layer, so the cut through the
     * contact layer, which decides felling, depends on the contact and the power alone.
     */
    public int carve(Vec3 point, Direction face, float power, int seed) {
        // Zero or negative power removes nothing and leaves the revision as it was.
        if (power <= 0) return 0;
        // Inward direction: against the face normal; a blow on a notch floor or roof cuts
        // sideways, towards the trunk axis.
        int inX = -face.getStepX(), inZ = -face.getStepZ();
        if (face.getStepY() != 0) {
            final double dx = 0.5 - point.x, dz = 0.5 - point.z;
            // The larger offset towards the centre picks the axis; a tie goes to X.
            if (Math.abs(dx) >= Math.abs(dz)) inX = dx >= 0 ? 1 : -1;
            else inZ = dz >= 0 ? 1 : -1;
            // Exactly on the centre line there is no inward side, so +Z is taken.
            if (Math.abs(dx) < 1.0e-6 && Math.abs(dz) < 1.0e-6) { inX = 0; inZ = 1; }
        }
        // Power 1 gives depth 0.52, half-width 0.82 and half-height 0.30; power 0.5 gives 0.27,
        // 0.52 and 0.175.
        final double depth = 0.02 + power * 0.5;        // blocks, at the middle of the blade
        final double halfWidth = 0.22 + power * 0.6;    // blade half-width across the face
        final double halfHeight = 0.05 + power * 0.25;  // notch half-opening at the surface
        // Clamped to layers 0 to 15, e.g. point.y 0.45 gives layer 7.
        final int contactLayer = Math.max(0, Math.min(SIZE - 1, (int) Math.floor(point.y * SIZE)));
        int removed = 0;
        for (int y = 0; y < SIZE; y++) {
            final double v = Math.abs((y + 0.5) / SIZE - point.y);
            // Layers farther than the half-opening plus half a voxel cannot be cut at all.
            if (v > halfHeight + 0.5 / SIZE) continue;
            for (int z = 0; z < SIZE; z++) for (int x = 0; x < SIZE; x++) {
                if (!solid(x, y, z)) continue;
                final double cx = (x + 0.5) / SIZE - point.x, cz = (z + 0.5) / SIZE - point.z;
                final double t = cx * inX + cz * inZ;             // distance in from the contact
                final double u = Math.abs(cx * inZ - cz * inX);  // distance across the blade
                if (u >= halfWidth) continue;
                // Reach falls off quadratically across the blade, full depth at its middle and
                // zero at its edges.
                double reach = depth * (1 - (u / halfWidth) * (u / halfWidth));
                // Other layers are chipped out a little less, by a per-voxel amount from the seed.
                if (y != contactLayer) reach *= 0.8 + 0.2 * noise(seed, x, y, z);
                if (t >= reach) continue;
                // The wedge closes towards its tip; the mouth stays open at the blade's height.
                final double opening = halfHeight * Math.min(1, 1 - t / reach) + 0.5 / SIZE;
                if (v >= opening) continue;
                clear(x, y, z);
                removed++;
            }
        }
        // The revision moves only when a voxel was actually cleared.
        if (removed > 0) revision++;
        return removed;
    }

    /** Keeps only the layers below (or, if below is false, at and above) a cut height in blocks. */
    public void crop(float height, boolean below) {
        // Height 0.45 gives round(7.2) = 7: below keeps layers 0 to 6, otherwise 7 to 15 are kept.
        final int cut = Math.max(0, Math.min(SIZE, Math.round(height * SIZE)));
        boolean changed = false;
        for (int y = 0; y < SIZE; y++) {
            if ((y < cut) == below) continue;
            for (int i = 0; i < 4; i++) {
                changed |= bits[y * 4 + i] != 0;
                bits[y * 4 + i] = 0;
            }
        }
        if (changed) revision++;
    }

    /**
     * Rebuilds the voxels of an old save that kept only a progress value: a straight notch on the
     * faced side at the old cut height, whose deepest layer has lost the share of wood that gives
     * the same progress, then cropped to a stump if the log was one.
     */
    public void migrate(float progress, Direction facing, boolean stump) {
        final float cutHeight = 0.45F;
        final int layer = (int) Math.floor(cutHeight * SIZE);
        // Progress 1 gives round(11.52) = 12 voxels deep at layer 7, two fewer per layer away, so
        // layers 2 to 12 lose wood.
        final int depth = Math.round(Math.max(0, Math.min(1, progress)) * 0.72F * SIZE);
        // A vertical facing has no side to notch, so north is used.
        final Direction side = facing.getStepY() == 0 ? facing : Direction.NORTH;
        for (int y = 0; y < SIZE; y++) {
            final int reach = depth - Math.abs(y - layer) * 2;
            if (reach <= 0) continue;
            for (int z = 0; z < SIZE; z++) for (int x = 0; x < SIZE; x++) {
                // Distance of the voxel in from the faced side, 0 for the outermost layer.
                final int in = switch (side) {
                    case EAST -> SIZE - 1 - x;
                    case WEST -> x;
                    case SOUTH -> SIZE - 1 - z;
                    default -> z;
                };
                if (in < reach) clear(x, y, z);
            }
        }
        // Moves even when progress 0 removed nothing.
        revision++;
        if (stump) crop(cutHeight, true);
    }

    /**
     * Block-local boxes covering the solid voxels: runs along X are grown over Z and then over Y
     * while the whole rectangle is solid, so an uncut block is a single box.
     */
    public List<AABB> boxes() {
        final List<AABB> boxes = new ArrayList<>();
        final boolean[] used = new boolean[SIZE * SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) for (int z = 0; z < SIZE; z++) for (int x = 0; x < SIZE; x++) {
            if (used[index(x, y, z)] || !solid(x, y, z)) continue;
            // Grown greedily along X, then Z, then Y, so the result depends on that order.
            int x1 = x + 1, z1 = z + 1, y1 = y + 1;
            while (free(used, x1, x1 + 1, y, y + 1, z, z + 1)) x1++;
            while (free(used, x, x1, y, y + 1, z1, z1 + 1)) z1++;
            while (free(used, x, x1, y1, y1 + 1, z, z1)) y1++;
            for (int by = y; by < y1; by++) for (int bz = z; bz < z1; bz++) for (int bx = x; bx < x1; bx++)
                used[index(bx, by, bz)] = true;
            // Voxel bounds in sixteenths become block units.
            boxes.add(new AABB(x / 16.0, y / 16.0, z / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0));
        }
        return boxes;
    }

    /**
     * Every voxel side that touches air or the block's boundary, merged into rectangles per plane
     * and facing.
     */
    public List<Face> faces() {
        final List<Face> faces = new ArrayList<>();
        final boolean[] mask = new boolean[SIZE * SIZE];
        for (int axis = 0; axis < 3; axis++) {
            for (int side = 0; side < 2; side++) {
                final boolean positive = side == 1;
                for (int layer = 0; layer < SIZE; layer++) {
                    // A positive face lies on the far side of its voxel.
                    final int plane = positive ? layer + 1 : layer;
                    // next can be -1 or 16; at() reads those as air, so voxels on the boundary
                    // always get a face there.
                    final int next = positive ? layer + 1 : layer - 1;
                    for (int v = 0; v < SIZE; v++) for (int u = 0; u < SIZE; u++)
                        mask[u + v * SIZE] = at(axis, layer, u, v) && !at(axis, next, u, v);
                    // Only planes 0 and 16 lie on the block's boundary.
                    final boolean outside = plane == 0 || plane == SIZE;
                    for (int v = 0; v < SIZE; v++) for (int u = 0; u < SIZE; u++) {
                        if (!mask[u + v * SIZE]) continue;
                        int u1 = u + 1, v1 = v + 1;
                        while (u1 < SIZE && mask[u1 + v * SIZE]) u1++;
                        grow:
                        while (v1 < SIZE) {
                            for (int i = u; i < u1; i++) if (!mask[i + v1 * SIZE]) break grow;
                            v1++;
                        }
                        // Cleared so these cells join no other rectangle.
                        for (int j = v; j < v1; j++) for (int i = u; i < u1; i++) mask[i + j * SIZE] = false;
                        faces.add(new Face(axis, plane, u, v, u1, v1, positive, outside));
                    }
                }
            }
        }
        return faces;
    }

    /** Solid test in face coordinates: layer along the axis, u and v across it (see Face). */
    private boolean at(int axis, int layer, int u, int v) {
        return switch (axis) {
            case 0 -> solid(layer, v, u);
            case 1 -> solid(u, layer, v);
            default -> solid(u, v, layer);
        };
    }

    /** True if the box [x0,x1) x [y0,y1) x [z0,z1) lies inside, is solid and is not yet boxed. */
    private boolean free(boolean[] used, int x0, int x1, int y0, int y1, int z0, int z1) {
        // Only the upper bounds are tested; callers start from cells inside the block and only
        // grow upward.
        if (x1 > SIZE || y1 > SIZE || z1 > SIZE) return false;
        for (int y = y0; y < y1; y++) for (int z = z0; z < z1; z++) for (int x = x0; x < x1; x++)
            if (used[index(x, y, z)] || !solid(x, y, z)) return false;
        return true;
    }

    private void clear(int x, int y, int z) {
        final int index = index(x, y, z);
        bits[index >>> 6] &= ~(1L << index);
    }

    private static int index(int x, int y, int z) {
        return x + SIZE * (z + SIZE * y);
    }

    /** A repeatable value in 0..1 for a voxel and a seed. */
    private static double noise(int seed, int x, int y, int z) {
        // Products wrap in 32 bits, so a seed and a voxel always give the same value.
        int h = seed * 0x9E3779B1 + index(x, y, z) * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 13;
        // The low 16 bits over 65535 give 0 to 1, both ends included.
        return (h & 0xFFFF) / 65535.0;
    }
}
