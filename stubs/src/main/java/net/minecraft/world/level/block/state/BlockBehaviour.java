// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour: a block's settings and the overridable shape, drop and render hooks.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(final Properties properties) {
        this.properties = properties;
    }

    public Properties properties() { return properties; }

    public abstract Item asItem();

    protected abstract MapCodec<? extends Block> codec();

    /** A codec that builds the block from default properties (the stand-in has no block data to read). */
    public static <B extends Block> MapCodec<B> simpleCodec(final Function<Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    /** The outline: a full cube unless a block overrides it. */
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return Shapes.block();
    }

    /** The collider: the outline for solid blocks, nothing for blocks without collision. */
    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return properties.hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    protected RenderShape getRenderShape(final BlockState state) {
        return RenderShape.MODEL;
    }

    /** A plain block drops its own item (nothing if it has none). */
    protected List<ItemStack> getDrops(final BlockState state, final LootParams.Builder builder) {
        // Unlike Minecraft, which rolls the block's loot table, this stub ignores the builder.
        Item item = asItem();
        ItemStack stack = new ItemStack(item);
        return stack.isEmpty() ? List.of() : List.of(stack);
    }

    public static class Properties {
        private ResourceKey<Block> id;
        private float destroyTime;
        private SoundType soundType = SoundType.STONE;
        private boolean hasCollision = true;
        private boolean replaceable;
        private boolean isAir;

        private Properties() {
        }

        public static Properties of() { return new Properties(); }

        public Properties setId(final ResourceKey<Block> id) { this.id = id; return this; }

        /** Hardness; the stand-in has no explosions, so resistance is not kept. */
        public Properties strength(final float destroyTime, final float explosionResistance) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties strength(final float strength) { return strength(strength, strength); }

        public Properties instabreak() { return strength(0); }

        public Properties sound(final SoundType soundType) { this.soundType = soundType; return this; }

        public Properties noCollision() { hasCollision = false; return this; }

        /** Occlusion and shape caching only matter to rendering and lighting, which the stand-in lacks. */
        public Properties noOcclusion() { return this; }

        public Properties dynamicShape() { return this; }

        public Properties replaceable() { replaceable = true; return this; }

        public Properties air() { isAir = true; return this; }

        // Host-side readers of the settings.
        public ResourceKey<Block> id() { return id; }
        public float destroyTime() { return destroyTime; }
        public SoundType soundType() { return soundType; }
        public boolean isReplaceable() { return replaceable; }
        public boolean isAir() { return isAir; }
    }
}
