// Stand-in for net.minecraft.server.permissions.Permissions: the named permissions the code checks.
package net.minecraft.server.permissions;

public final class Permissions {
    /** Game-master commands: operator level 2 and above. */
    public static final Permission COMMANDS_GAMEMASTER = new Permission("commands/gamemaster", 2);

    private Permissions() {}
}
