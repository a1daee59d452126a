// Stand-in for net.minecraft.world.damagesource.DamageTypes: vanilla damage type keys, and the host's loader of data/<ns>/damage_type/*.json.
package net.minecraft.world.damagesource;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Defines only the generic and player attack keys, where the game's DamageTypes names dozens of
 * vanilla damage types.
 */
public final class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");

    private static ResourceKey<DamageType> key(final String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
    }

    private DamageTypes() {}

    /**
     * Host: a damage type registry as the game builds it from data packs: the vanilla types named
     * above, then every data/&lt;namespace&gt;/damage_type/**.json found on the class path of loader.
     */
    public static Registry<DamageType> load(final ClassLoader loader) {
        final Registry<DamageType> registry = new Registry<>(Registries.DAMAGE_TYPE);
        registry.register(GENERIC, new DamageType("generic", 0.0F));
        registry.register(PLAYER_ATTACK, new DamageType("player", 0.1F));
        try {
            for (URL url : Collections.list(loader.getResources("data"))) readRoot(url.toURI(), registry);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return registry;
    }

    private static void readRoot(final URI uri, final Registry<DamageType> registry) throws IOException {
        if (!"jar".equals(uri.getScheme())) { readData(Path.of(uri), registry); return; }
        FileSystem fs;
        boolean opened = false;
        try { fs = FileSystems.getFileSystem(uri); }
        catch (FileSystemNotFoundException e) { fs = FileSystems.newFileSystem(uri, Map.of()); opened = true; }
        try { readData(fs.provider().getPath(uri), registry); }
        finally { if (opened) fs.close(); }
    }

    private static void readData(final Path data, final Registry<DamageType> registry) throws IOException {
        if (!Files.isDirectory(data)) return;
        final List<Path> namespaces;
        try (Stream<Path> list = Files.list(data)) { namespaces = list.sorted().toList(); }
        for (Path namespace : namespaces) {
            final Path dir = namespace.resolve("damage_type");
            if (!Files.isDirectory(dir)) continue;
            final List<Path> files;
            try (Stream<Path> walk = Files.walk(dir)) { files = walk.filter(p -> p.toString().endsWith(".json")).sorted().toList(); }
            final String ns = namespace.getFileName().toString().replace("/", "");
            for (Path file : files) {
                final String rel = dir.relativize(file).toString().replace('\\', '/');
                final Identifier id = Identifier.fromNamespaceAndPath(ns, rel.substring(0, rel.length() - 5));
                // Skips an id that is already registered, so the two built-ins and the first file
                // found for an id win; in the game a later data pack's file replaces an earlier
                // one.
                if (registry.containsKey(id)) continue;
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    final JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // Reads only message_id and exhaustion (0 when absent); the scaling and other
                    // fields of the game's damage type files are ignored here.
                    registry.register(ResourceKey.create(Registries.DAMAGE_TYPE, id), new DamageType(
                            json.get("message_id").getAsString(),
                            json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F));
                }
            }
        }
    }
}
