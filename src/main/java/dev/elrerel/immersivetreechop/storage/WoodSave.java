package dev.elrerel.immersivetreechop.storage;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;

/**
 * Bridges the mod's CompoundTag save format onto the value input and output API: the compound a
 * block entity or entity stored whole with {@code output.store(tag)}, and item stacks as plain
 * NBT.
 */
public final class WoodSave {
    /** Reads every entry of the input back as one compound, the way store(tag) wrote it. */
    private static final MapCodec<CompoundTag> WHOLE = MapCodec.assumeMapUnsafe(CompoundTag.CODEC);

    private WoodSave() {
    }

    public static CompoundTag tag(ValueInput input) {
        // An input with nothing readable gives an empty compound rather than nothing.
        return input.read(WHOLE).orElseGet(CompoundTag::new);
    }

    /** A stack with its item, count and components (damage, enchantments, name); empty stays empty. */
    public static Tag item(ItemStack stack, HolderLookup.Provider registries) {
        // An empty stack is saved as an empty compound, which reads back as Optional.empty.
        if (stack.isEmpty()) return new CompoundTag();
        // A stack that fails to encode is also saved as an empty compound.
        return ItemStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack)
                .result().orElseGet(CompoundTag::new);
    }

    /** The stack saved by {@link #item(ItemStack, HolderLookup.Provider)}; empty if the tag holds none. */
    public static Optional<ItemStack> item(HolderLookup.Provider registries, Tag tag) {
        if (tag == null) return Optional.empty();
        // A parse error and an empty stack both come back as Optional.empty.
        return ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
                .result().filter(stack -> !stack.isEmpty());
    }
}
