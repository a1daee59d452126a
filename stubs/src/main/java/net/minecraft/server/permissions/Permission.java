// Stand-in for net.minecraft.server.permissions.Permission: a permission granted from an operator level up.
package net.minecraft.server.permissions;

public record Permission(String id, int level) {
}
