// Stand-in for net.minecraft.client.gui.GuiGraphicsExtractor: records each fill and text draw in a list instead of drawing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    /** One recorded draw: kind is "fill" or "text"; text draws hold their box (x2 = x + width). */
    public record Drawn(String kind, int x1, int y1, int x2, int y2, int color, String text) {}

    private final int width;
    private final int height;
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }

    /** Everything drawn so far, in order. */
    public List<Drawn> drawn() { return drawn; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add(new Drawn("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, null));
    }

    public void text(Font font, Component text, int x, int y, int color) { text(font, text.getString(), x, y, color); }

    public void text(Font font, String text, int x, int y, int color) {
        drawn.add(new Drawn("text", x, y, x + font.width(text), y + font.lineHeight, color, text));
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        text(font, s, x - font.width(s) / 2, y, color);
    }
}
