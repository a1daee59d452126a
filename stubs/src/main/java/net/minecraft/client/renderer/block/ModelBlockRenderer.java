// Stand-in for net.minecraft.client.renderer.block.ModelBlockRenderer: lights each quad of a block model (side
// shade, corner occlusion by neighbouring blocks, tint, the level's light) and hands it to an output.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

public class ModelBlockRenderer {
    private final boolean ambientOcclusion;
    private final boolean cull;
    private final BlockColors blockColors;

    /** {@code cull}: skip the sides that a neighbouring full block hides. */
    public ModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors blockColors) {
        this.ambientOcclusion = ambientOcclusion;
        this.cull = cull;
        this.blockColors = blockColors;
    }

    public void tesselateBlock(BlockQuadOutput output, float x, float y, float z, BlockAndTintGetter level,
                               BlockPos pos, BlockState state, BlockStateModel model, long seed) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(seed), parts);
        QuadInstance instance = new QuadInstance();
        for (BlockStateModelPart part : parts) {
            boolean occlusion = ambientOcclusion && part.useAmbientOcclusion();
            for (int s = 0; s <= 6; s++) {
                Direction side = s < 6 ? Direction.values()[s] : null;
                // Any neighbour but air and leaves hides the side in this stub, unlike Minecraft,
                // which compares occlusion shapes, so a slab or glass beside it leaves the side
                // drawn.
                if (side != null && cull && hides(level.getBlockState(pos.relative(side)))) continue;
                for (BakedQuad quad : part.getQuads(side)) {
                    light(instance, level, pos, state, quad, side, occlusion && quad.hasAmbientOcclusion());
                    output.put(x, y, z, quad, instance);
                }
            }
        }
    }

    private static boolean hides(BlockState neighbour) {
        return !neighbour.isAir() && !(neighbour.getBlock() instanceof LeavesBlock);
    }

    private void light(QuadInstance instance, BlockAndTintGetter level, BlockPos pos, BlockState state,
                       BakedQuad quad, Direction side, boolean occlusion) {
        Direction facing = quad.direction();
        // A side quad takes the light of the block it faces, an inside quad that of its own block.
        BlockPos front = side == null ? pos : pos.relative(side);
        int light = LightCoordsUtil.getLightCoords(level, front);
        int tint = -1;
        if (quad.isTinted() && blockColors != null) {
            var source = blockColors.getTintSource(state, quad.tintIndex());
            if (source != null) tint = source.colorInWorld(state, level, pos);
        }
        float shade = level.getShade(facing, quad.shade());
        for (int i = 0; i < 4; i++) {
            float brightness = shade * (occlusion && side != null ? occlusion(level, front, facing, quad.position(i)) : 1.0F);
            instance.setColor(i, 0xFF000000 | scale(tint >> 16, brightness) << 16 | scale(tint >> 8, brightness) << 8
                    | scale(tint, brightness));
            instance.setLightCoords(i, light);
        }
        instance.setOverlayCoords(0);
    }

    /** Darkens a corner by the blocks beside and diagonal to it in front of the face. */
    private static float occlusion(BlockAndTintGetter level, BlockPos front, Direction facing, Vector3f corner) {
        Direction first = null;
        Direction second = null;
        for (Direction.Axis axis : Direction.Axis.values()) {
            if (axis == facing.getAxis()) continue;
            float along = switch (axis) {
                case X -> corner.x;
                case Y -> corner.y;
                case Z -> corner.z;
            };
            Direction toward = Direction.fromAxisAndDirection(axis, along < 0.5F
                    ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
            if (first == null) first = toward;
            else second = toward;
        }
        boolean a = hides(level.getBlockState(front.relative(first)));
        boolean b = hides(level.getBlockState(front.relative(second)));
        boolean c = hides(level.getBlockState(front.relative(first).relative(second)));
        int count = a && b ? 3 : (a ? 1 : 0) + (b ? 1 : 0) + (c ? 1 : 0);
        // Each hiding block takes a fixed 0.2 here, and every corner keeps the face's single light
        // value, unlike Minecraft's smooth lighting, which averages the neighbours' shade
        // brightness and blends their light per corner.
        return 1.0F - 0.2F * count;
    }

    private static int scale(int channel, float factor) {
        return Math.round((channel & 255) * factor);
    }
}
