// Stand-in for net.minecraft.client.DeltaTracker: the partial tick of the frame being drawn.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = fixed(0.0F);
    DeltaTracker ONE = fixed(1.0F);

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** A tracker that always answers the given partial tick (host helper). */
    static DeltaTracker fixed(float partialTick) {
        return runsNormally -> partialTick;
    }
}
