// Stand-in for net.minecraft.resources.Identifier: a validated "namespace:path" name.
package net.minecraft.resources;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace, path;

    private Identifier(final String namespace, final String path) {
        // Bad characters throw IllegalArgumentException here, not the game's own identifier
        // exception type.
        if (!valid(namespace, false) || !valid(path, true)) throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        this.namespace = namespace; this.path = path;
    }

    private static boolean valid(final String s, final boolean path) {
        if (s.isEmpty() && !path) return false;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || path && c == '/')) return false;
        }
        return true;
    }

    public static Identifier fromNamespaceAndPath(final String namespace, final String path) { return new Identifier(namespace, path); }
    public static Identifier withDefaultNamespace(final String path) { return new Identifier(DEFAULT_NAMESPACE, path); }
    /** Parses "ns:path" or "path" (default namespace); throws on bad characters. */
    public static Identifier parse(final String text) {
        final int colon = text.indexOf(':');
        // An empty namespace, as in ":stone", throws here, whereas the game's parser reads it as
        // the default namespace.
        return colon < 0 ? withDefaultNamespace(text) : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }
    public static Identifier tryParse(final String text) {
        try { return parse(text); } catch (final IllegalArgumentException e) { return null; }
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public Identifier withPath(final String newPath) { return new Identifier(namespace, newPath); }
    public Identifier withPrefix(final String prefix) { return new Identifier(namespace, prefix + path); }

    @Override public boolean equals(final Object o) {
        return this == o || o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public int compareTo(final Identifier o) {
        final int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
