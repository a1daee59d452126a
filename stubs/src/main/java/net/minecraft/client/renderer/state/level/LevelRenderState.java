// Stand-in for net.minecraft.client.renderer.state.level.LevelRenderState: one frame's extracted level state,
// with NeoForge's per-frame render data keyed by ContextKey.
package net.minecraft.client.renderer.state.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.context.ContextKey;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    public <T> void setRenderData(ContextKey<T> key, T value) {
        if (value == null) renderData.remove(key);
        else renderData.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) {
        return (T) renderData.get(key);
    }

    /** Starts a new frame: the data of the last one is dropped. */
    public void reset() {
        renderData.clear();
    }
}
