// Stand-in for net.minecraft.world.entity.player.Inventory: 36 main slots (0-8 hotbar), armour 36-39 and off hand 40, with the game's stacking rules.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    private static final EquipmentSlot[] EQUIPMENT = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};

    public final Player player;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    private int selected;

    public Inventory(final Player player) { this.player = player; }

    /** The 36 main slots (a fixed-size list; set replaces a slot). */
    public List<ItemStack> getNonEquipmentItems() { return items; }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(final int slot) {
        if (slot < 0 || slot >= SELECTION_SIZE) throw new IllegalArgumentException("Invalid selected slot " + slot);
        selected = slot;
    }

    public ItemStack getSelectedItem() { return items.get(selected); }
    public ItemStack setSelectedItem(final ItemStack stack) { return items.set(selected, stack); }

    public int getContainerSize() { return INVENTORY_SIZE + EQUIPMENT.length; }
    public int getMaxStackSize() { return 99; }

    public ItemStack getItem(final int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) return items.get(slot);
        if (slot >= INVENTORY_SIZE && slot < getContainerSize()) return player.getItemBySlot(EQUIPMENT[slot - INVENTORY_SIZE]);
        return ItemStack.EMPTY;
    }

    public void setItem(final int slot, final ItemStack stack) {
        final ItemStack value = stack == null ? ItemStack.EMPTY : stack;
        if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, value);
        else if (slot >= INVENTORY_SIZE && slot < getContainerSize()) player.setItemSlot(EQUIPMENT[slot - INVENTORY_SIZE], value);
    }

    public int countItem(final Item item) {
        int count = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            final ItemStack stack = getItem(i);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /** First empty main slot, or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /** The selected slot, then the off hand, then main slots: the first holding the same item with room; or -1. */
    public int getSlotWithRemainingSpace(final ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < INVENTORY_SIZE; i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }

    private boolean hasRemainingSpaceForItem(final ItemStack into, final ItemStack stack) {
        return !into.isEmpty() && ItemStack.isSameItemSameComponents(into, stack) && into.isStackable()
                && into.getCount() < Math.min(into.getMaxStackSize(), getMaxStackSize());
    }

    /**
     * Moves as much of stack as fits into the inventory, shrinking it; a damaged stack only goes
     * whole into a free slot. With infinite materials (creative) the rest vanishes. True if any
     * of it was taken.
     */
    public boolean add(final ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isDamaged()) {
            final int slot = getFreeSlot();
            if (slot >= 0) { items.set(slot, stack.copy()); stack.setCount(0); return true; }
            if (player.hasInfiniteMaterials()) { stack.setCount(0); return true; }
            return false;
        }
        final int before = stack.getCount();
        int last;
        do {
            last = stack.getCount();
            addResource(stack);
        } while (!stack.isEmpty() && stack.getCount() < last);
        // The count is compared with the count before the first pass, while the game compares it
        // with the count before the last pass; so a partial add returns true here but false in the
        // game, and in creative the leftover stays here but vanishes there.
        if (stack.getCount() == before && player.hasInfiniteMaterials()) { stack.setCount(0); return true; }
        return stack.getCount() < before;
    }

    private void addResource(final ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot < 0) slot = getFreeSlot();
        if (slot < 0) return;
        final ItemStack into = getItem(slot);
        final int room = Math.min(stack.getMaxStackSize(), getMaxStackSize()) - into.getCount();
        final int moved = Math.min(room, stack.getCount());
        if (moved <= 0) return;
        // No pop animation time is set on the filled slot, unlike the game, which sets one when a
        // stack is added.
        if (into.isEmpty()) setItem(slot, stack.copyWithCount(moved));
        else into.grow(moved);
        stack.shrink(moved);
    }
}
