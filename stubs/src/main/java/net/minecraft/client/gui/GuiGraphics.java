// Stand-in for net.minecraft.client.gui.GuiGraphics: the older drawing names, recorded like GuiGraphicsExtractor.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics extends GuiGraphicsExtractor {
    public GuiGraphics(int width, int height) { super(width, height); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        centeredText(font, text, x, y, color);
    }
}
