// Stand-in for PlayerAnimationLib's UniversalAnimLoader: decodes Bedrock/Blockbench animation JSON
// (numbers only, no Molang) into Animations by name.
package com.zigythebird.playeranimcore.loading;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.keyframe.BoneAnimation;
import com.zigythebird.playeranimcore.animation.keyframe.Keyframe;
import com.zigythebird.playeranimcore.animation.keyframe.KeyframeStack;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class UniversalAnimLoader {
    private static final float TICKS_PER_SECOND = 20;

    private UniversalAnimLoader() {
    }

    /**
     * Reads {"animations": {name: {"animation_length": seconds, "loop": true | false |
     * "hold_on_last_frame", "bones": {bone: {"rotation" | "position" | "scale": channel}},
     * "timeline": {seconds: instruction}}}}. A channel is [x, y, z], one number for all three, or
     * {seconds: [x, y, z] or {"post": [x, y, z]}}. Rotations are in degrees and come out in
     * radians; times come out in ticks.
     */
    public static Map<String, Animation> loadAnimations(final InputStream stream) {
        final JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        final Map<String, Animation> animations = new LinkedHashMap<>();
        if (!root.has("animations")) return animations;
        for (final Map.Entry<String, JsonElement> entry : root.getAsJsonObject("animations").entrySet()) {
            animations.put(entry.getKey(), animation(entry.getKey(), entry.getValue().getAsJsonObject()));
        }
        return animations;
    }

    private static Animation animation(final String name, final JsonObject json) {
        final Map<String, BoneAnimation> bones = new LinkedHashMap<>();
        float lastKey = 0;
        if (json.has("bones")) {
            for (final Map.Entry<String, JsonElement> bone : json.getAsJsonObject("bones").entrySet()) {
                final JsonObject tracks = bone.getValue().getAsJsonObject();
                final KeyframeStack rotation = channel(tracks.get("rotation"), (float) Math.PI / 180);
                final KeyframeStack position = channel(tracks.get("position"), 1);
                final KeyframeStack scale = channel(tracks.get("scale"), 1);
                bones.put(bone.getKey(), new BoneAnimation(bone.getKey(), rotation, position, scale));
                for (final KeyframeStack stack : List.of(rotation, position, scale))
                    for (final Keyframe key : stack.xKeyframes()) lastKey = Math.max(lastKey, key.time());
            }
        }
        final Map<Float, String> timeline = new TreeMap<>();
        if (json.has("timeline")) {
            for (final Map.Entry<String, JsonElement> key : json.getAsJsonObject("timeline").entrySet())
                timeline.put(seconds(key.getKey()), key.getValue().isJsonPrimitive() ? key.getValue().getAsString() : key.getValue().toString());
        }
        final float length = json.has("animation_length")
                ? json.get("animation_length").getAsFloat() * TICKS_PER_SECOND : lastKey;
        final JsonElement loop = json.get("loop");
        final Animation.LoopType loopType = loop == null ? Animation.LoopType.PLAY_ONCE
                : loop.isJsonPrimitive() && loop.getAsJsonPrimitive().isBoolean()
                ? loop.getAsBoolean() ? Animation.LoopType.LOOP : Animation.LoopType.PLAY_ONCE
                : "hold_on_last_frame".equals(loop.getAsString()) ? Animation.LoopType.HOLD_ON_LAST_FRAME
                : Animation.LoopType.PLAY_ONCE;
        return new Animation(Map.of("name", name), length, loopType, Map.copyOf(bones), Map.copyOf(timeline), Map.of(), Map.of());
    }

    private static KeyframeStack channel(final JsonElement json, final float scale) {
        if (json == null) return KeyframeStack.EMPTY;
        final Map<Float, float[]> keys = new TreeMap<>(Comparator.naturalOrder());
        if (json.isJsonObject() && !json.getAsJsonObject().has("post")) {
            for (final Map.Entry<String, JsonElement> key : json.getAsJsonObject().entrySet())
                keys.put(seconds(key.getKey()), vector(key.getValue()));
        } else {
            keys.put(0F, vector(json));
        }
        final List<Keyframe> x = new ArrayList<>(), y = new ArrayList<>(), z = new ArrayList<>();
        keys.forEach((time, value) -> {
            x.add(new Keyframe(time, value[0] * scale));
            y.add(new Keyframe(time, value[1] * scale));
            z.add(new Keyframe(time, value[2] * scale));
        });
        return new KeyframeStack(List.copyOf(x), List.copyOf(y), List.copyOf(z));
    }

    private static float[] vector(final JsonElement json) {
        if (json.isJsonObject()) return vector(json.getAsJsonObject().get(json.getAsJsonObject().has("post") ? "post" : "pre"));
        if (json.isJsonArray()) {
            final JsonArray array = json.getAsJsonArray();
            final float[] out = new float[3];
            for (int i = 0; i < 3; i++) out[i] = number(array.get(Math.min(i, array.size() - 1)));
            return out;
        }
        final float value = number(json);
        return new float[] {value, value, value};
    }

    /** A number, or a Molang string that is only a number; any other expression reads as 0. */
    private static float number(final JsonElement json) {
        try {
            return json.getAsFloat();
        } catch (final RuntimeException notANumber) {
            return 0;
        }
    }

    private static float seconds(final String key) {
        try {
            return Float.parseFloat(key) * TICKS_PER_SECOND;
        } catch (final NumberFormatException malformed) {
            return 0;
        }
    }
}
