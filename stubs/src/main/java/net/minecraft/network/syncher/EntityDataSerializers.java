// Stand-in for net.minecraft.network.syncher.EntityDataSerializers: the value kinds the entities here synch.
package net.minecraft.network.syncher;

import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;

/**
 * Only copying is modelled; Minecraft's serializers also hold the codec that writes values to the
 * network.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.immutable();
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = EntityDataSerializer.of(ItemStack::copy);
    public static final EntityDataSerializer<Quaternionfc> QUATERNION = EntityDataSerializer.of(Quaternionf::new);

    private EntityDataSerializers() {}
}
