// Stand-in for net.minecraft.nbt.NbtUtils: block states to and from {Name, Properties} compounds.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() { }

    public static CompoundTag writeBlockState(final BlockState state) {
        final CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            final CompoundTag properties = new CompoundTag();
            for (final Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
                properties.putString(e.getKey().getName(), valueName(e.getKey(), e.getValue()));
            }
            tag.put("Properties", properties);
        }
        return tag;
    }

    /** The named block's default state with the listed properties applied; air for an unknown or missing name. */
    public static BlockState readBlockState(final HolderGetter<Block> blocks, final CompoundTag tag) {
        final Identifier id = tag.getString("Name").map(Identifier::tryParse).orElse(null);
        final Optional<Block> block = id == null ? Optional.empty()
                : blocks.get(ResourceKey.create(Registries.BLOCK, id)).map(holder -> holder.value());
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = block.get().defaultBlockState();
        final CompoundTag properties = tag.getCompoundOrEmpty("Properties");
        for (final String name : properties.keySet()) {
            final Property<?> property = block.get().getStateDefinition().getProperty(name);
            if (property != null) state = setValue(state, property, properties.getStringOr(name, ""));
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(final Property<T> property, final Comparable<?> value) {
        return property.getName((T) value);
    }

    private static <T extends Comparable<T>> BlockState setValue(final BlockState state, final Property<T> property, final String value) {
        // An unreadable value keeps the state unchanged with no log line, while Minecraft logs a
        // warning naming the property, value and state.
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
