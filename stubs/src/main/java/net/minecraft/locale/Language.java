// Stand-in for net.minecraft.locale.Language: en_us translations read from assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/([a-z0-9_.-]+)/lang/en_us\\.json");
    private static Language instance;
    private final Map<String, String> entries;

    private Language(final Map<String, String> entries) { this.entries = entries; }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(loadClasspath(Thread.currentThread().getContextClassLoader()));
        return instance;
    }

    public String getOrDefault(final String key, final String fallback) { return entries.getOrDefault(key, fallback); }
    public String getOrDefault(final String key) { return getOrDefault(key, key); }
    public boolean has(final String key) { return entries.containsKey(key); }

    /** Every assets/&lt;ns&gt;/lang/en_us.json reachable through the "assets" roots (folders and jars) of the loader. */
    private static Map<String, String> loadClasspath(final ClassLoader loader) {
        final Map<String, String> entries = new HashMap<>();
        try {
            final Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                final URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> files = Files.list(Path.of(root.toURI()))) {
                        for (final Path ns : (Iterable<Path>) files::iterator) {
                            final Path file = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) try (InputStream in = Files.newInputStream(file)) { read(in, entries); }
                        }
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    final JarFile file = jar.getJarFile();
                    for (final var entry : (Iterable<java.util.jar.JarEntry>) file.stream()::iterator) {
                        final Matcher m = LANG_FILE.matcher(entry.getName());
                        if (m.matches()) try (InputStream in = file.getInputStream(entry)) { read(in, entries); }
                    }
                }
            }
        } catch (final IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read language files", e);
        }
        return entries;
    }

    private static void read(final InputStream in, final Map<String, String> entries) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            final JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // Values are stored as written, while the game's loader also turns numeric format
            // codes such as %d into %s.
            for (final Map.Entry<String, JsonElement> e : json.entrySet()) entries.put(e.getKey(), e.getValue().getAsString());
        }
    }
}
