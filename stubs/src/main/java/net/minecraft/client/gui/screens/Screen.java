// Stand-in for net.minecraft.client.gui.screens.Screen: a titled screen holding widgets; draws by recording.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    /** Called by Minecraft.setScreen: sets the size and rebuilds the widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        renderables.clear();
        children.clear();
        init();
    }

    protected void init() {}

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() { return children; }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : renderables) r.render(gui, mouseX, mouseY, partialTick);
    }

    /**
     * Fills a flat translucent rectangle, where Minecraft draws its menu background.
     */
    public void renderBackground(GuiGraphics gui) { gui.fill(0, 0, width, height, 0xC0101010); }
    public void onClose() { minecraft.setScreen(null); }

    /** Called when another screen replaces this one. */
    public void removed() {}
}
