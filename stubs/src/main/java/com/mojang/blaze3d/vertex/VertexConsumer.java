// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer: a sink of vertices built one attribute at a time.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Vector3f;

public interface VertexConsumer {
    /** Starts a new vertex at the given position; the setters below fill in its attributes. */
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer setColor(int argb) {
        return setColor(argb >>> 16 & 255, argb >>> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f at = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(at.x, at.y, at.z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(n.x, n.y, n.z);
    }

    /** Writes the four vertices of a baked quad, coloured and lit by the instance. */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        Vector3f normal = quad.normal();
        for (int i = 0; i < 4; i++) {
            Vector3f at = quad.position(i);
            int tint = instance.getColor(i);
            int own = quad.color(i);
            addVertex(pose, at.x, at.y, at.z)
                    .setColor(mul(own >>> 16, tint >>> 16), mul(own >>> 8, tint >>> 8), mul(own, tint),
                            mul(own >>> 24, tint >>> 24))
                    .setUv(quad.u(i), quad.v(i))
                    .setOverlay(instance.overlayCoords())
                    .setLight(instance.getLightCoords(i))
                    .setNormal(pose, normal.x, normal.y, normal.z);
        }
    }

    private static int mul(int a, int b) {
        return (a & 255) * (b & 255) / 255;
    }
}
