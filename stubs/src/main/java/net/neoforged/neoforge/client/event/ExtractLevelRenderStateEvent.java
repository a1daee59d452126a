// Stand-in for net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent: posted each frame while the level's
// render state is extracted; listeners attach their own data to the state.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

public final class ExtractLevelRenderStateEvent extends Event {
    private final ClientLevel level;
    private final DeltaTracker deltaTracker;
    private final LevelRenderState renderState;

    public ExtractLevelRenderStateEvent(final ClientLevel level, final DeltaTracker deltaTracker, final LevelRenderState renderState) {
        this.level = level;
        this.deltaTracker = deltaTracker;
        this.renderState = renderState;
    }

    public ClientLevel getLevel() { return level; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public LevelRenderState getRenderState() { return renderState; }
}
