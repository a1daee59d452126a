// Stand-in for net.minecraft.world.phys.shapes.BooleanOp: how two shapes combine, cell by cell.
package net.minecraft.world.phys.shapes;

@FunctionalInterface
public interface BooleanOp {
    /**
     * Only OR is defined here, while Minecraft defines all sixteen two-input operations.
     */
    BooleanOp OR = (a, b) -> a || b;

    boolean apply(boolean first, boolean second);
}
