// Stand-in for net.minecraft.network.chat.Component: chat text (literal or translated) with appended siblings.
package net.minecraft.network.chat;

public interface Component {
    /** The text with translations applied and siblings appended. */
    String getString();

    static MutableComponent literal(final String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent translatable(final String key, final Object... args) { return new MutableComponent(null, key, args); }
}
