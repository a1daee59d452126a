// Stand-in for net.minecraft.server.permissions.PermissionSet: what a command source may do.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);

    /** Everything up to the given operator level (0 = none, 2 = game master, 4 = owner). */
    static PermissionSet ofLevel(final int level) {
        return permission -> level >= permission.level();
    }
}
