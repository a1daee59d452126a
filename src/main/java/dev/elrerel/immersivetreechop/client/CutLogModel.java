/*
 * Bakes a WoodVolume's faces into quads for one block state. Faces marked outside are grouped by
 * their facing direction, and all other faces go into a list returned for the null side. The
 * original model supplies the particle material and the material flags, and this object acts as
 * its own single model part.
 */
package dev.elrerel.immersivetreechop.client;

import dev.elrerel.immersivetreechop.wood.WoodVolume;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer;

final class CutLogModel implements BlockStateModel, BlockStateModelPart {
    private final BlockStateModel original;
    private final List<BakedQuad> interior;
    /**
     * Outside faces are keyed by direction so the renderer can cull them against neighbours; the
     * interior list is used for the null side.
     */
    private final EnumMap<Direction, List<BakedQuad>> sides = new EnumMap<>(Direction.class);

    CutLogModel(BlockStateModel original, BlockState state, WoodVolume volume) {
        this.original = original;
        var inside = new ArrayList<BakedQuad>();
        for (var side : Direction.values()) sides.put(side, new ArrayList<>());
        QuadBakingVertexConsumer builder = new QuadBakingVertexConsumer();
        builder.setShade(true);
        builder.setAmbientOcclusion(true);
        for (var face : volume.faces()) {
            // Face coordinates use 0..16 units and are scaled to the block's 0..1 range; for
            // example, plane 8 becomes 0.5.
            float p = face.plane() / 16.0F;
            float u = face.u0() / 16.0F;
            float v = face.v0() / 16.0F;
            float U = face.u1() / 16.0F;
            float V = face.v1() / 16.0F;
            float[][] points = {
                    point(face.axis(), p, u, v), point(face.axis(), p, U, v),
                    point(face.axis(), p, U, V), point(face.axis(), p, u, V)
            };
            // Flip the winding so the quad faces outward
            if (face.positive() != (face.axis() == 2)) {
                float[] swap = points[1];
                points[1] = points[3];
                points[3] = swap;
            }
            var side = Direction.fromAxisAndDirection(Direction.Axis.values()[face.axis()],
                    face.positive() ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
            // Outside faces on X or Z use the state's sprite for that side, and every other face
            // uses the UP sprite.
            TextureAtlasSprite texture = WoodMesh.sprite(state, face.outside() && face.axis() != 1 ? side : Direction.UP);
            builder.setDirection(side);
            builder.setSprite(texture, ChunkSectionLayer.SOLID, Sheets.cutoutBlockItemSheet());
            for (float[] vertex : points) {
                // s comes from z on X faces and from x otherwise. t comes from z on Y faces and
                // from 1 - y otherwise, so a side-face vertex at y 0.25 samples t 0.75.
                float s = face.axis() == 0 ? vertex[2] : vertex[0];
                float t = face.axis() == 1 ? vertex[2] : 1.0F - vertex[1];
                builder.addVertex(vertex[0], vertex[1], vertex[2])
                        .setColor(255, 255, 255, 255)
                        .setUv(texture.getU(s), texture.getV(t))
                        .setLight(0)
                        .setNormal(side.getStepX(), side.getStepY(), side.getStepZ());
            }
            // The builder is reused for every face, which is why direction and sprite are set
            // again before each face's vertices.
            BakedQuad quad = builder.bakeQuad();
            if (face.outside()) sides.get(side).add(quad);
            else inside.add(quad);
        }
        this.interior = List.copyOf(inside);
        sides.replaceAll((side, quads) -> List.copyOf(quads));
    }

    /**
     * Maps (plane, u, v) to xyz: on X the plane is x, u is z and v is y; on Y the plane is y, u is
     * x and v is z; on Z the plane is z, u is x and v is y.
     */
    private static float[] point(int axis, float p, float u, float v) {
        return switch (axis) {
            case 0 -> new float[] {p, v, u};
            case 1 -> new float[] {u, p, v};
            default -> new float[] {u, v, p};
        };
    }

    @Override public List<BakedQuad> getQuads(Direction side) {
        // A null side returns the interior quads, which are drawn whatever the neighbours are.
        return side == null ? interior : sides.get(side);
    }
    @Override public void collectParts(RandomSource random, List<BlockStateModelPart> output) { output.add(this); }
    public boolean useAmbientOcclusion() { return true; }
    @Override public Material.Baked particleMaterial() { return original.particleMaterial(); }
    @Override public int materialFlags() { return original.materialFlags(); }
}
