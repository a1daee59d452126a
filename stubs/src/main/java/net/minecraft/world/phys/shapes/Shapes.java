// Stand-in for net.minecraft.world.phys.shapes.Shapes: builds and combines box-list shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() { }

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    /**
     * Only sizes of zero or less give EMPTY here; Minecraft's create also returns the empty shape
     * when any size is under 1.0E-7.
     */
    public static VoxelShape create(final AABB box) { return box.getXsize() <= 0 || box.getYsize() <= 0 || box.getZsize() <= 0 ? EMPTY : new VoxelShape(List.of(box)); }

    /** OR keeps both box lists as they are; other operations are computed on the grid of both shapes. */
    public static VoxelShape joinUnoptimized(final VoxelShape a, final VoxelShape b, final BooleanOp op) {
        // Minecraft's joinUnoptimized puts both shapes onto one merged coordinate grid for every
        // operator, OR included; here OR just concatenates the box lists, so toAabbs can return
        // overlapping boxes.
        if (op == BooleanOp.OR) {
            if (a.isEmpty()) return b;
            if (b.isEmpty()) return a;
            final List<AABB> boxes = new ArrayList<>(a.toAabbs());
            boxes.addAll(b.toAabbs());
            return new VoxelShape(boxes);
        }
        return combine(a, b, op);
    }

    /**
     * Cuts space along every box face of both shapes, keeps the cells where op holds,
     * and merges them greedily along x, then y, then z.
     */
    static VoxelShape combine(final VoxelShape a, final VoxelShape b, final BooleanOp op) {
        final TreeSet<Double> sx = new TreeSet<>(), sy = new TreeSet<>(), sz = new TreeSet<>();
        for (final VoxelShape s : List.of(a, b)) for (final AABB box : s.toAabbs()) {
            sx.add(box.minX); sx.add(box.maxX); sy.add(box.minY); sy.add(box.maxY); sz.add(box.minZ); sz.add(box.maxZ);
        }
        final double[] xs = sx.stream().mapToDouble(Double::doubleValue).toArray();
        final double[] ys = sy.stream().mapToDouble(Double::doubleValue).toArray();
        final double[] zs = sz.stream().mapToDouble(Double::doubleValue).toArray();
        final int nx = Math.max(0, xs.length - 1), ny = Math.max(0, ys.length - 1), nz = Math.max(0, zs.length - 1);
        final boolean[][][] inA = raster(a, xs, ys, zs), inB = raster(b, xs, ys, zs), full = new boolean[nx][ny][nz];
        for (int i = 0; i < nx; i++) for (int j = 0; j < ny; j++) for (int k = 0; k < nz; k++) full[i][j][k] = op.apply(inA[i][j][k], inB[i][j][k]);
        final List<AABB> out = new ArrayList<>();
        for (int k = 0; k < nz; k++) for (int j = 0; j < ny; j++) for (int i = 0; i < nx; i++) {
            if (!full[i][j][k]) continue;
            int i2 = i + 1;
            while (i2 < nx && full[i2][j][k]) i2++;
            int j2 = j + 1;
            while (j2 < ny && filled(full, i, i2, j2, j2 + 1, k, k + 1)) j2++;
            int k2 = k + 1;
            while (k2 < nz && filled(full, i, i2, j, j2, k2, k2 + 1)) k2++;
            for (int x = i; x < i2; x++) for (int y = j; y < j2; y++) for (int z = k; z < k2; z++) full[x][y][z] = false;
            out.add(new AABB(xs[i], ys[j], zs[k], xs[i2], ys[j2], zs[k2]));
        }
        return out.isEmpty() ? EMPTY : new VoxelShape(out);
    }

    /** Marks the grid cells covered by the shape's boxes (every box face lies on the grid). */
    private static boolean[][][] raster(final VoxelShape shape, final double[] xs, final double[] ys, final double[] zs) {
        final boolean[][][] cells = new boolean[Math.max(0, xs.length - 1)][Math.max(0, ys.length - 1)][Math.max(0, zs.length - 1)];
        for (final AABB b : shape.toAabbs()) {
            final int x1 = Arrays.binarySearch(xs, b.maxX), y1 = Arrays.binarySearch(ys, b.maxY), z1 = Arrays.binarySearch(zs, b.maxZ);
            for (int x = Arrays.binarySearch(xs, b.minX); x < x1; x++)
                for (int y = Arrays.binarySearch(ys, b.minY); y < y1; y++)
                    for (int z = Arrays.binarySearch(zs, b.minZ); z < z1; z++) cells[x][y][z] = true;
        }
        return cells;
    }

    private static boolean filled(final boolean[][][] full, final int x0, final int x1, final int y0, final int y1, final int z0, final int z1) {
        for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) for (int z = z0; z < z1; z++) if (!full[x][y][z]) return false;
        return true;
    }
}
