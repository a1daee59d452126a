// Stand-in for net.minecraft.world.level.storage.SavedDataStorage: a level's saved data, cached, read from and
// written to <data folder>/<namespace>/<path>.dat as gzip NBT through each type's codec.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class SavedDataStorage {
    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    public SavedDataStorage(final Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    private Path file(final SavedDataType<?> type) {
        return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }

    /** The cached data, else the data read from its file, else null. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(final SavedDataType<T> type) {
        final SavedData cached = cache.get(type);
        if (cached != null || cache.containsKey(type)) return (T) cached;
        final T loaded = read(type);
        // A missing or unreadable file is not cached, so each later get reads the disk again;
        // Minecraft caches that absence and returns null without rereading.
        if (loaded != null) cache.put(type, loaded);
        return loaded;
    }

    public <T extends SavedData> void set(final SavedDataType<T> type, final T data) {
        cache.put(type, data);
    }

    private <T extends SavedData> T read(final SavedDataType<T> type) {
        final Path file = file(type);
        if (!Files.isRegularFile(file)) return null;
        try {
            final CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            final Tag data = root.get("data");
            return data == null ? null : type.codec().parse(NbtOps.INSTANCE, data).result().orElse(null);
        } catch (final IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Writes every dirty data to its file and marks it clean. */
    @SuppressWarnings("unchecked")
    public void saveAndJoin() {
        for (final Map.Entry<SavedDataType<?>, SavedData> entry : cache.entrySet()) {
            final SavedData data = entry.getValue();
            if (data == null || !data.isDirty()) continue;
            write((SavedDataType<SavedData>) entry.getKey(), data);
            data.setDirty(false);
        }
    }

    private void write(final SavedDataType<SavedData> type, final SavedData data) {
        final Tag encoded = type.codec().encodeStart(NbtOps.INSTANCE, data).result().orElseThrow(
                () -> new IllegalStateException("Cannot encode saved data " + type.id()));
        final CompoundTag root = new CompoundTag();
        // Minecraft also stamps this root with the current data version and upgrades old files
        // through data fixers when reading; this stub does neither.
        root.put("data", encoded);
        final Path file = file(type);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (final IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
