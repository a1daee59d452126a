package dev.elrerel.immersivetreechop.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.elrerel.immersivetreechop.wood.WoodVolume;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Wood and foliage geometry drawn with the block atlas: whole blocks, carved volumes, loose log
 * pieces and chips. Faces wind counter-clockwise seen from outside and map textures as block
 * models do: U runs along X (Z on X faces), V runs down the face (along Z on Y faces).
 */
public final class WoodMesh {
    /**
     * Corners of each face of a box as min (0) or max (1) per axis, counter-clockwise seen from
     * outside and starting at the top left, in Direction order.
     */
    private static final int[][] CORNERS = {
            {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1}, // DOWN
            {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0}, // UP
            {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0}, // NORTH
            {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1}, // SOUTH
            {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1}, // WEST
            {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0}  // EAST
    };
    /**
     * Opaque white, so textures are drawn untinted.
     */
    private static final int WHITE = 0xFFFFFFFF;
    /** Half extents of a chip's body at scale 1, as WoodChips gives them to its rigid body. */
    private static final float CHIP_X = 0.06F, CHIP_Y = 0.016F, CHIP_Z = 0.025F;

    /**
     * The model set last seen by spriteRevision; compared by identity, not by content.
     */
    private static Object seenModels;
    private static int spriteRevision;

    private WoodMesh() {
    }

    /** A built mesh: its vertices are kept and written again, under a new pose, on each draw. */
    public static final class Mesh {
        /** Per vertex: x, y, z, u, v, normal x, y, z. */
        private final float[] floats;
        /** Per vertex: colour, overlay, light. */
        private final int[] ints;

        private Mesh(float[] floats, int[] ints) {
            this.floats = floats;
            this.ints = ints;
        }

        public void draw(PoseStack.Pose pose, VertexConsumer out) {
            // Eight floats and three ints per vertex, so the count is ints.length / 3; the pose is
            // applied here, so one mesh can be drawn under any transform.
            for (int i = 0, f = 0, k = 0; i < ints.length / 3; i++, f += 8, k += 3) {
                out.addVertex(pose, floats[f], floats[f + 1], floats[f + 2])
                        .setColor(ints[k])
                        .setUv(floats[f + 3], floats[f + 4])
                        .setOverlay(ints[k + 1])
                        .setLight(ints[k + 2])
                        .setNormal(pose, floats[f + 5], floats[f + 6], floats[f + 7]);
            }
        }
    }

    /** Builds a mesh from what the builder writes into the consumer it is given. */
    public static Mesh mesh(Consumer<VertexConsumer> builder) {
        var capture = new Capture();
        builder.accept(capture);
        // Setters on the capture write into the vertex added last, so the builder has to add a
        // vertex before setting its values.
        return new Mesh(capture.floats.toFloatArray(), capture.ints.toIntArray());
    }

    /**
     * The texture of a block's side, taken from its model: bark on a log's sides, rings on its
     * ends. A model with no quad on that side falls back to its particle texture.
     */
    public static TextureAtlasSprite sprite(BlockState state, Direction direction) {
        var model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
        var parts = new ArrayList<BlockStateModelPart>();
        // A fixed seed, so a model with random variants yields the same parts, and the same
        // sprite, on every call.
        model.collectParts(RandomSource.create(42L), parts);
        for (var part : parts) {
            var quads = part.getQuads(direction);
            // The first part with a quad on this side decides the sprite.
            if (!quads.isEmpty()) return quads.getFirst().sprite();
        }
        return model.particleMaterial().sprite();
    }

    /**
     * Counts the block model reloads: each reload bakes a new model set against the rebuilt
     * atlas, so sprites taken before it are stale.
     */
    public static synchronized int spriteRevision() {
        // A new set instance counts as exactly one reload however many calls see it; the method is
        // synchronized, so two callers cannot both count the same set.
        var models = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        if (models != seenModels) {
            seenModels = models;
            spriteRevision++;
        }
        return spriteRevision;
    }

    /** A whole log block, filling the unit cube. */
    public static void blockLog(PoseStack pose, VertexConsumer out, BlockState state, int light) {
        block(pose.last(), out, state, WHITE, light);
    }

    /** A leaf block in the unit cube, tinted by an RGB colour and faded by alpha (0 to 1). */
    public static void foliage(PoseStack pose, VertexConsumer out, BlockState state, int color, float alpha, int light) {
        // Alpha is clamped into 0..1, then scaled, e.g. 0.5 gives round(127.5) = 128; the colour's
        // own top byte is replaced.
        int a = Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F);
        block(pose.last(), out, state, a << 24 | color & 0xFFFFFF, light);
    }

    /**
     * A base log's carved wood in the unit cube: every exposed face of its volume. Outside faces
     * take the block's own side texture; cut faces show the end grain.
     */
    public static void volume(PoseStack pose, VertexConsumer out, BlockState state, WoodVolume volume, int light) {
        // Full width, no offset, block top at 1 and unit height, with the top faces kept: the
        // volume exactly as it sits in its block.
        volumeFaces(pose.last(), out, state, volume.faces(), 1.0F, 0.0F, 1.0F, 1.0F, false, light);
    }

    /**
     * A loose log piece centred on its body: {@code length} along Y, {@code 2 x halfWidth} across.
     * The bark continues from {@code barkOffset} (where the piece's lower end sat in its block);
     * the lower block comes from {@code cutVolume} when there is one, so the cut end keeps its
     * carved shape.
     */
    public static void fallenLog(PoseStack pose, VertexConsumer out, BlockState wood, float length, float barkOffset,
                                 WoodVolume cutVolume, float halfWidth, int light) {
        var at = pose.last();
        float bottom = -length / 2.0F;
        float top = length / 2.0F;
        float width = halfWidth * 2.0F;
        float start = bottom;
        if (cutVolume != null) {
            // The volume's wood, from its lowest face (the cut, in whole voxels) to the block's
            // top, is fitted between the piece's end and the first block boundary.
            float end = Math.min(top, bottom + 1.0F - barkOffset);
            var faces = cutVolume.faces();
            float lowest = 1.0F;
            // On Y faces the plane is the height; on X and Z faces v runs along Y, so v0 is the
            // face's low edge. Starting at 1 means a volume with no faces draws nothing here.
            for (var face : faces) lowest = Math.min(lowest, (face.axis() == 1 ? face.plane() : face.v0()) / 16.0F);
            if (lowest < 1.0F) {
                // The scale stretches the wood from lowest up to 1 over the segment, e.g. lowest
                // 0.5 over 0.75 gives 1.5; the top stays open when log continues above end.
                volumeFaces(at, out, wood, faces, width, -halfWidth, end, (end - bottom) / (1.0F - lowest),
                        end < top - 1.0E-4F, light);
            }
            start = end;
        }
        // Nothing remains above the carved segment, so no plain log part is drawn.
        if (top - start < 1.0E-4F) return;
        float[] min = {-halfWidth, start, -halfWidth};
        float[] max = {halfWidth, top, halfWidth};
        var rings = sprite(wood, Direction.UP);
        // The bottom cap only without a cut volume; otherwise the volume's faces close the lower
        // end.
        if (cutVolume == null) face(at, out, Direction.DOWN, min, max, sprite(wood, Direction.DOWN), 0, 1, 0, 1, WHITE, light);
        face(at, out, Direction.UP, min, max, rings, 0, 1, 0, 1, WHITE, light);
        // Bark is split where its texture repeats, one block of texture per block of length.
        float texture = barkOffset + (start - bottom);
        float y = start;
        while (top - y > 1.0E-4F) {
            // The small margin stops a value just under a whole number, such as 1.99999, from
            // leaving a sliver strip; texture 1.3 gives from 0.3, so the strip runs 0.7 to the
            // next repeat.
            float base = (float) Math.floor(texture + 1.0E-4F);
            float from = Math.max(0.0F, texture - base);
            float next = Math.min(top, y + 1.0F - from);
            min[1] = y;
            max[1] = next;
            float to = from + (next - y);
            for (var side : Direction.Plane.HORIZONTAL) {
                // V runs down the face, so the strip's upper end takes 1 - to and its lower end 1
                // - from.
                face(at, out, side, min, max, sprite(wood, side), 0, 1, 1 - to, 1 - from, WHITE, light);
            }
            texture += next - y;
            y = next;
        }
    }

    /** One chip the size of a chip's body at scale 1: a thin flake of wood with bark on its rim. */
    public static void splinter(PoseStack pose, VertexConsumer out, BlockState wood, int light) {
        var at = pose.last();
        float[] min = {-CHIP_X, -CHIP_Y, -CHIP_Z};
        float[] max = {CHIP_X, CHIP_Y, CHIP_Z};
        for (var side : Direction.values()) {
            // Both Y faces use the UP sprite, so the flake shows rings top and bottom.
            var texture = sprite(wood, side.getAxis() == Direction.Axis.Y ? Direction.UP : side);
            // The flake shows a patch of the texture as large as itself, not the whole texture.
            float s = side.getAxis() == Direction.Axis.X ? CHIP_Z : CHIP_X;
            float t = side.getAxis() == Direction.Axis.Y ? CHIP_Z : CHIP_Y;
            face(at, out, side, min, max, texture, 0.5F - s, 0.5F + s, 0.5F - t, 0.5F + t, WHITE, light);
        }
    }

    private static void block(PoseStack.Pose pose, VertexConsumer out, BlockState state, int color, int light) {
        float[] min = {0, 0, 0};
        float[] max = {1, 1, 1};
        for (var side : Direction.values()) face(pose, out, side, min, max, sprite(state, side), 0, 1, 0, 1, color, light);
    }

    /**
     * Writes a volume's faces with x and z scaled by {@code width} and moved by {@code across}, and
     * y scaled by {@code height} down from the block's top, which lies at {@code top}. With
     * {@code openTop} the outside top faces are left out, where more log continues above.
     */
    private static void volumeFaces(PoseStack.Pose pose, VertexConsumer out, BlockState state,
                                    List<WoodVolume.Face> faces, float width, float across, float top, float height,
                                    boolean openTop, int light) {
        // Cut surfaces use the sprite facing along the log's axis, the end grain; a block without
        // AXIS uses UP.
        Direction axis = state.hasProperty(RotatedPillarBlock.AXIS)
                ? Direction.fromAxisAndDirection(state.getValue(RotatedPillarBlock.AXIS), Direction.AxisDirection.POSITIVE)
                : Direction.UP;
        var grain = sprite(state, axis);
        for (var face : faces) {
            var side = Direction.fromAxisAndDirection(Direction.Axis.values()[face.axis()],
                    face.positive() ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
            if (openTop && face.outside() && side == Direction.UP) continue;
            var texture = face.outside() ? sprite(state, side) : grain;
            float p = face.plane() / 16.0F;
            float[][] points = {
                    point(face.axis(), p, face.u0() / 16.0F, face.v0() / 16.0F),
                    point(face.axis(), p, face.u1() / 16.0F, face.v0() / 16.0F),
                    point(face.axis(), p, face.u1() / 16.0F, face.v1() / 16.0F),
                    point(face.axis(), p, face.u0() / 16.0F, face.v1() / 16.0F)
            };
            // The points run counter-clockwise towards -X, -Y and +Z; the other sides turn back.
            if (face.positive() != (face.axis() == 2)) {
                float[] swap = points[1];
                points[1] = points[3];
                points[3] = swap;
            }
            for (float[] v : points) {
                // s follows Z on X faces and X otherwise, as face() maps it.
                float s = face.axis() == 0 ? v[2] : v[0];
                // Bark V runs down from the block's top, so it meets the bark above it.
                float t = face.axis() == 1 ? v[2] : (1.0F - v[1]) * height;
                // Local y 1 lands at top and lower y goes down by height per block, so with
                // fallenLog's scale the lowest face meets the piece's lower end.
                vertex(pose, out, across + v[0] * width, top - (1.0F - v[1]) * height, across + v[2] * width,
                        texture.getU(s), texture.getV(t), WHITE, light, side);
            }
        }
    }

    /** Block-local x, y, z of a face point: plane along the axis, u and v across it. */
    private static float[] point(int axis, float p, float u, float v) {
        return switch (axis) {
            case 0 -> new float[] {p, v, u};
            case 1 -> new float[] {u, p, v};
            default -> new float[] {u, v, p};
        };
    }

    /**
     * One side of the box min..max, its texture spanning s0..s1 across and t0..t1 down the face
     * (fractions of the sprite).
     */
    private static void face(PoseStack.Pose pose, VertexConsumer out, Direction side, float[] min, float[] max,
                             TextureAtlasSprite texture, float s0, float s1, float t0, float t1, int color, int light) {
        // Indexed by Direction's ordinal, so CORNERS must stay in DOWN, UP, NORTH, SOUTH, WEST,
        // EAST order.
        int[] corners = CORNERS[side.ordinal()];
        for (int i = 0; i < 4; i++) {
            float x = corners[i * 3] == 0 ? min[0] : max[0];
            float y = corners[i * 3 + 1] == 0 ? min[1] : max[1];
            float z = corners[i * 3 + 2] == 0 ? min[2] : max[2];
            // Fractions across (s) and down (t) the face.
            float s = side.getAxis() == Direction.Axis.X ? corners[i * 3 + 2] : corners[i * 3];
            // t is 0 at the top edge, e.g. NORTH's first corner (1, 1, 0) gives s 1 and t 0.
            float t = side.getAxis() == Direction.Axis.Y ? corners[i * 3 + 2] : 1 - corners[i * 3 + 1];
            vertex(pose, out, x, y, z, texture.getU(s0 + (s1 - s0) * s), texture.getV(t0 + (t1 - t0) * t),
                    color, light, side);
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer out, float x, float y, float z, float u, float v,
                               int color, int light, Direction normal) {
        out.addVertex(pose, x, y, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, normal.getStepX(), normal.getStepY(), normal.getStepZ());
    }

    /** Keeps the vertices written into it; each setter fills in the vertex last added. */
    private static final class Capture implements VertexConsumer {
        private final FloatArrayList floats = new FloatArrayList();
        private final IntArrayList ints = new IntArrayList();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Defaults until the setters run: zero UV, a normal of (0, 1, 0), white, no overlay
            // and light 0.
            floats.addElements(floats.size(), new float[] {x, y, z, 0, 0, 0, 1, 0});
            ints.addElements(ints.size(), new int[] {WHITE, OverlayTexture.NO_OVERLAY, 0});
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Packed as ARGB with each channel cut to 8 bits.
            ints.set(ints.size() - 3, (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // Offsets count back from the end of the last vertex's eight floats: u is fifth from
            // the end, v fourth, the normal last three.
            floats.set(floats.size() - 5, u);
            floats.set(floats.size() - 4, v);
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            ints.set(ints.size() - 2, overlay);
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            ints.set(ints.size() - 1, light);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            floats.set(floats.size() - 3, x);
            floats.set(floats.size() - 2, y);
            floats.set(floats.size() - 1, z);
            return this;
        }
    }
}
