// Stand-in for net.minecraft.network.chat.MutableComponent: a component that more text can be appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(final String literal, final String key, final Object[] args) {
        this.literal = literal; this.key = key; this.args = args;
    }

    public MutableComponent append(final String text) { return append(Component.literal(text)); }
    public MutableComponent append(final Component sibling) { siblings.add(sibling); return this; }

    @Override public String getString() {
        final StringBuilder b = new StringBuilder(literal != null ? literal : translate());
        for (final Component s : siblings) b.append(s.getString());
        return b.toString();
    }

    /** The language entry (or the key itself) with %s / %n$s filled by the arguments. */
    private String translate() {
        final String pattern = Language.getInstance().getOrDefault(key, key);
        if (args.length == 0) return pattern;
        final Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) plain[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        try {
            // String.format also fills specifiers such as %d, which Minecraft's translation parser
            // rejects, showing the raw pattern.
            return String.format(pattern, plain);
        } catch (final IllegalFormatException e) {
            return pattern;
        }
    }

    /**
     * Equal when the rendered text matches, unlike Minecraft, which compares contents, style and
     * siblings.
     */
    @Override public boolean equals(final Object o) { return o instanceof MutableComponent c && c.getString().equals(getString()); }
    @Override public int hashCode() { return getString().hashCode(); }
    @Override public String toString() { return getString(); }
}
