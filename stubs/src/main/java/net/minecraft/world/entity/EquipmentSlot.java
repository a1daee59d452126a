// Stand-in for net.minecraft.world.entity.EquipmentSlot: hands and worn slots of a living entity.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD;

    public boolean isArmor() { return this != MAINHAND && this != OFFHAND; }
}
