// Stand-in host part (no real counterpart): the SubmitNodeCollector of one stand-in frame. It runs each custom
// geometry callback at once into a vertex recorder and keeps every submission, with who submitted it, for tests.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

public final class SubmitRecorder implements SubmitNodeCollector {
    /** One vertex as written: position (after the pose), colour, texture coordinates, light and normal. */
    public record Vertex(float x, float y, float z, int argb, float u, float v, int overlay, int light,
                         float nx, float ny, float nz) {
    }

    /**
     * One submission. source is the block entity or entity being drawn, or null for event listeners
     * (SubmitCustomGeometryEvent). Custom geometry holds its vertices (4 per quad); a moving block holds its state.
     */
    public record Submission(Object source, RenderType renderType, PoseStack.Pose pose, List<Vertex> vertices,
                             MovingBlockRenderState movingBlock) {
        public int quadCount() { return vertices.size() / 4; }
    }

    private final List<Submission> submissions = new ArrayList<>();
    private Object source;

    /** Host: the following submissions are made by this block entity or entity (null: by an event). */
    public void setSource(final Object source) { this.source = source; }
    public List<Submission> submissions() { return submissions; }

    /** The submissions made while drawing the given source (null: event listeners). */
    public List<Submission> from(final Object source) {
        return submissions.stream().filter(s -> s.source() == source).toList();
    }

    @Override
    public void submitCustomGeometry(final PoseStack pose, final RenderType renderType, final CustomGeometryRenderer renderer) {
        final PoseStack.Pose at = pose.last().copy();
        final Recorder out = new Recorder();
        renderer.render(at, out);
        submissions.add(new Submission(source, renderType, at, List.copyOf(out.done()), null));
    }

    @Override
    public void submitMovingBlock(final PoseStack pose, final MovingBlockRenderState block, final int outlineColor) {
        submissions.add(new Submission(source, null, pose.last().copy(), List.of(), block));
    }

    /** A vertex consumer that keeps what it is given. */
    private static final class Recorder implements VertexConsumer {
        private final List<Vertex> vertices = new ArrayList<>();
        private float x, y, z, u, v, nx, ny, nz;
        private int argb = -1, overlay, light;
        private boolean open;

        private void flush() {
            if (open) vertices.add(new Vertex(x, y, z, argb, u, v, overlay, light, nx, ny, nz));
            open = false;
        }

        List<Vertex> done() {
            flush();
            return vertices;
        }

        @Override
        public VertexConsumer addVertex(final float x, final float y, final float z) {
            flush();
            this.x = x;
            this.y = y;
            this.z = z;
            // A vertex missing colour, UV, light or normal keeps white or zero here. Minecraft's
            // BufferBuilder throws for any element its format needs but did not get.
            argb = -1;
            u = v = nx = ny = nz = 0;
            overlay = light = 0;
            open = true;
            return this;
        }

        @Override
        public VertexConsumer setColor(final int red, final int green, final int blue, final int alpha) {
            argb = (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
            return this;
        }

        @Override
        public VertexConsumer setUv(final float u, final float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer setOverlay(final int overlay) {
            this.overlay = overlay;
            return this;
        }

        @Override
        public VertexConsumer setLight(final int light) {
            this.light = light;
            return this;
        }

        @Override
        public VertexConsumer setNormal(final float x, final float y, final float z) {
            nx = x;
            ny = y;
            nz = z;
            return this;
        }
    }
}
