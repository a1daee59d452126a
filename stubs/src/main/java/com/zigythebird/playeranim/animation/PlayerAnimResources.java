// Stand-in for PlayerAnimationLib's PlayerAnimResources: the clips of every assets/<namespace>/player_animations/*.json
// on the classpath, by namespace and clip name, loaded on first use.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.loading.UniversalAnimLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public final class PlayerAnimResources {
    private static Map<Identifier, Animation> animations;

    private PlayerAnimResources() {
    }

    /** The clip, or null when no file on the classpath holds it. */
    public static Animation getAnimation(final Identifier id) {
        return animations().get(id);
    }

    public static synchronized Map<Identifier, Animation> animations() {
        // Read once from the classpath and kept; the library reloads its clips with the game's
        // resources.
        if (animations == null) animations = Collections.unmodifiableMap(load());
        return animations;
    }

    private static Map<Identifier, Animation> load() {
        final Map<Identifier, Animation> loaded = new HashMap<>();
        try {
            final var roots = PlayerAnimResources.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                for (final String path : files(roots.nextElement())) {
                    // assets/<namespace>/player_animations/<file>.json
                    final String[] parts = path.split("/");
                    if (parts.length != 4 || !parts[2].equals("player_animations") || !parts[3].endsWith(".json")) continue;
                    try (InputStream stream = PlayerAnimResources.class.getClassLoader().getResourceAsStream(path)) {
                        if (stream == null) continue;
                        UniversalAnimLoader.loadAnimations(stream).forEach((name, animation) ->
                                loaded.put(Identifier.fromNamespaceAndPath(parts[1], name), animation));
                    }
                }
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return loaded;
    }

    /** Resource paths under a classpath "assets" root, from a folder or a jar. */
    private static List<String> files(final URL root) throws IOException {
        final List<String> paths = new ArrayList<>();
        if (root.getProtocol().equals("jar")) {
            final JarURLConnection connection = (JarURLConnection) root.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                for (final JarEntry entry : Collections.list(jar.entries()))
                    if (entry.getName().startsWith("assets/") && !entry.isDirectory()) paths.add(entry.getName());
            }
        } else if (root.getProtocol().equals("file")) {
            try {
                final Path folder = Path.of(root.toURI());
                try (Stream<Path> walk = Files.walk(folder)) {
                    walk.filter(Files::isRegularFile).forEach(file ->
                            paths.add("assets/" + folder.relativize(file).toString().replace('\\', '/')));
                }
            } catch (final URISyntaxException e) {
                throw new IOException(e);
            }
        }
        return paths;
    }
}
