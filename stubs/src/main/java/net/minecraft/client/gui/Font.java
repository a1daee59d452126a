// Stand-in for net.minecraft.client.gui.Font: measures text with a fixed advance per character.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    /** Pixels each character advances; a space is narrower, as in the default font. */
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        int w = 0;
        // Per-glyph widths are ignored here.
        for (int i = 0; i < text.length(); i++) w += text.charAt(i) == ' ' ? 4 : ADVANCE;
        return w;
    }

    public int width(Component text) { return width(text.getString()); }
}
