// Stand-in for net.minecraft.client.gui.Gui: the in-game overlay; holds the open screen and the registered GUI layers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class Gui {
    /** Whether the HUD is hidden (F1). */
    public static final class Hud {
        private boolean hidden;

        public boolean isHidden() { return hidden; }
    }

    public record Layer(Identifier id, GuiLayer layer) {}

    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    /** Layers in drawing order, filled by RegisterGuiLayersEvent. */
    public final List<Layer> layers = new ArrayList<>();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        // The vanilla layers draw nothing here; they are kept so layers can be placed relative to them.
        layers.add(new Layer(VanillaGuiLayers.CROSSHAIR, (gui, delta) -> {}));
        layers.add(new Layer(VanillaGuiLayers.HOTBAR, (gui, delta) -> {}));
    }

    public Screen screen() { return minecraft.screen; }

    /** Draws every layer, then the open screen, into a fresh recording extractor of the window's size. */
    public GuiGraphics render(DeltaTracker delta) {
        var gui = new GuiGraphics(minecraft.getWindowWidth(), minecraft.getWindowHeight());
        for (Layer layer : layers) layer.layer().render(gui, delta);
        if (minecraft.screen != null) minecraft.screen.render(gui, -1, -1, delta.getGameTimeDeltaPartialTick(false));
        return gui;
    }
}
