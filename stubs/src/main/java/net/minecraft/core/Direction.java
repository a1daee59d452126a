// Stand-in for net.minecraft.core.Direction: the six unit directions with their axes and planes.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public enum Direction implements StringRepresentable {
    DOWN("down", Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
    UP("up", Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
    NORTH("north", Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
    SOUTH("south", Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
    WEST("west", Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
    EAST("east", Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

    private final String name;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i normal;

    Direction(final String name, final Axis axis, final AxisDirection dir, final int x, final int y, final int z) {
        this.name = name; this.axis = axis; this.axisDirection = dir; this.normal = new Vec3i(x, y, z);
    }

    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    @Override public String toString() { return name; }
    public Axis getAxis() { return axis; }
    public Vec3i getUnitVec3i() { return normal; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }

    public Direction getOpposite() { return fromAxisAndDirection(axis, axisDirection == AxisDirection.POSITIVE ? AxisDirection.NEGATIVE : AxisDirection.POSITIVE); }

    /** Yaw in degrees of a horizontal direction (south 0, west 90, north 180, east 270). */
    public float toYRot() {
        return switch (this) { case SOUTH -> 0F; case WEST -> 90F; case NORTH -> 180F; case EAST -> 270F; default -> 0F; };
    }

    public static Direction byName(final String name) {
        for (final Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    public static Direction fromAxisAndDirection(final Axis axis, final AxisDirection dir) {
        for (final Direction d : values()) if (d.axis == axis && d.axisDirection == dir) return d;
        throw new IllegalArgumentException(axis + " " + dir);
    }

    /** The direction whose unit vector has the largest dot product with (x, y, z). */
    public static Direction getApproximateNearest(final double x, final double y, final double z) {
        // From negative infinity, a zero vector gives DOWN here (first direction, dot 0); the game
        // starts from Float.MIN_VALUE and gives NORTH.
        Direction best = NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (final Direction d : values()) {
            final double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }
    public static Direction getApproximateNearest(final float x, final float y, final float z) {
        return getApproximateNearest((double) x, y, (double) z);
    }

    public enum Axis implements StringRepresentable {
        X("x"), Y("y"), Z("z");
        private final String name;
        Axis(final String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }
        @Override public String toString() { return name; }
        public boolean isHorizontal() { return this != Y; }
        public double choose(final double x, final double y, final double z) { return this == X ? x : this == Y ? y : z; }
    }

    public enum AxisDirection { POSITIVE, NEGATIVE }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));
        private final List<Direction> faces;
        Plane(final List<Direction> faces) { this.faces = faces; }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
