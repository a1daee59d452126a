// Stand-in for net.minecraft.world.phys.shapes.VoxelShape: a block-local shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(final List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    /**
     * This returns the shape's own unmodifiable list, while Minecraft builds a new mutable list on
     * each call.
     */
    public List<AABB> toAabbs() { return boxes; }

    /** The box enclosing every part; fails for an empty shape. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.getFirst();
        for (final AABB box : boxes) b = b.minmax(box);
        return b;
    }

    /** The highest coordinate along the axis; negative infinity for an empty shape. */
    public double max(final Direction.Axis axis) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis); }

    /** The same space as the fewest grid-aligned boxes that a greedy merge finds. */
    public VoxelShape optimize() { return Shapes.combine(this, Shapes.empty(), BooleanOp.OR); }

    /** Whether the block-local point lies in a part. */
    boolean contains(final double x, final double y, final double z) {
        for (final AABB b : boxes) if (b.contains(x, y, z)) return true;
        return false;
    }

    /**
     * The first hit of the segment on this shape placed at pos; a segment starting inside hits at once
     * (inside = true). Null on a miss.
     */
    public BlockHitResult clip(final Vec3 from, final Vec3 to, final BlockPos pos) {
        if (boxes.isEmpty()) return null;
        final Vec3 ray = to.subtract(from);
        if (ray.lengthSqr() < 1.0E-7) return null;
        final Vec3 start = from.add(ray.scale(0.001));
        if (contains(start.x - pos.getX(), start.y - pos.getY(), start.z - pos.getZ())) {
            return new BlockHitResult(start, Direction.getApproximateNearest(ray.x, ray.y, ray.z).getOpposite(), pos, true);
        }
        return AABB.clip(boxes, from, to, pos);
    }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
