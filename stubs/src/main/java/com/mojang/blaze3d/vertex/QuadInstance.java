// Stand-in for com.mojang.blaze3d.vertex.QuadInstance: per-vertex colour and light of one quad, plus its overlay.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private final int[] colors = {-1, -1, -1, -1};
    private final int[] lightCoords = new int[4];
    private int overlayCoords;

    public int getColor(int vertex) {
        return colors[vertex];
    }

    public void setColor(int vertex, int argb) {
        colors[vertex] = argb;
    }

    public int getLightCoords(int vertex) {
        return lightCoords[vertex];
    }

    public void setLightCoords(int vertex, int light) {
        lightCoords[vertex] = light;
    }

    public int overlayCoords() {
        return overlayCoords;
    }

    public void setOverlayCoords(int overlay) {
        overlayCoords = overlay;
    }
}
