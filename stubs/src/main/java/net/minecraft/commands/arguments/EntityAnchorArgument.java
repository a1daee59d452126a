// Stand-in for net.minecraft.commands.arguments.EntityAnchorArgument: where on an entity a look target is taken from.
package net.minecraft.commands.arguments;

public final class EntityAnchorArgument {
    private EntityAnchorArgument() {}

    public enum Anchor { FEET, EYES }
}
