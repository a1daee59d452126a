// Stand-in for NeoForge's ItemAbilities: the tool actions the mod asks items about.
package net.neoforged.neoforge.common;

public final class ItemAbilities {
    /** Stripping a log; every axe can do it. */
    public static final ItemAbility AXE_STRIP = ItemAbility.get("axe_strip");

    private ItemAbilities() {
    }
}
