/*
 * Keeps, per dimension, packed block positions of logs that the tree scanner treats as protected,
 * split into current-format records and legacy records carried over from older data. get returns
 * the level's stored instance and imports an older file the first time none is stored. The
 * mutators call setDirty only when a set actually changed, so the game writes the data back
 * through the codec.
 */
package dev.elrerel.immersivetreechop.server;

import com.mojang.serialization.Codec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

import org.slf4j.LoggerFactory;

/** Persistent set of player-placed logs which must not become trees. */
public final class PlacedLogs extends SavedData {
    /**
     * Round-trips the whole object through a CompoundTag with load and save, passing null
     * registries because neither method reads them.
     */
    private static final Codec<PlacedLogs> CODEC = CompoundTag.CODEC.xmap(tag -> load(tag, null), data -> data.save(new CompoundTag(), null));
    public static final SavedDataType<PlacedLogs> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("timberfall", "placed_logs"), PlacedLogs::new, CODEC);
    /**
     * Positions packed with BlockPos.asLong; TreeScanner treats these as protected in every scan.
     */
    private final Set<Long> logs = new HashSet<>();
    /**
     * Positions read from data older than version 2 or from LegacyLogs; add and remove also clear
     * a position from here.
     */
    private final Set<Long> legacy = new HashSet<>();

    public static PlacedLogs get(ServerLevel level) {
        var storage = level.getDataStorage();
        PlacedLogs current = storage.get(TYPE);
        if (current != null) return current;
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        Path modern = DimensionType.getStorageFolder(level.dimension(), root).resolve("data");
        // The third candidate folder is the world root for the overworld, DIM-1 for the Nether,
        // DIM1 for the End, and the modern storage folder for any other dimension.
        Path oldDimension = level.dimension() == Level.OVERWORLD ? root
                : level.dimension() == Level.NETHER ? root.resolve("DIM-1")
                : level.dimension() == Level.END ? root.resolve("DIM1")
                : DimensionType.getStorageFolder(level.dimension(), root);
        current = new PlacedLogs();
        // Candidates are tried in order and the first that reads without an IOException wins; a
        // failed read is logged and the next is tried, and if none works an empty instance is
        // used.
        for (Path file : List.of(
                modern.resolve("timberfall_placed_logs.dat"),
                modern.resolve("minecraft/timberfall_placed_logs.dat"),
                oldDimension.resolve("data/timberfall_placed_logs.dat"))) {
            if (!Files.isRegularFile(file)) continue;
            try { current = readLegacyFile(file); break; }
            catch (IOException error) { LoggerFactory.getLogger(PlacedLogs.class).error("Unable to read legacy tree-placement data: {}", file, error); }
        }
        // Once registered, later calls find the instance in storage and skip the file search.
        storage.set(TYPE, current);
        return current;
    }

    public static PlacedLogs readLegacyFile(Path file) throws IOException {
        CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        // A missing "data" compound loads as empty sets.
        return load(tag.getCompoundOrEmpty("data"), null);
    }

    public boolean contains(BlockPos pos) { return manual(pos) || legacy(pos); }
    public boolean manual(BlockPos pos) { return logs.contains(pos.asLong()); }
    public boolean legacy(BlockPos pos) { return legacy.contains(pos.asLong()); }
    /**
     * The non-short-circuit | runs the legacy removal even when the add succeeded, so a log placed
     * again moves from legacy to current records.
     */
    public void add(BlockPos pos) { if (logs.add(pos.asLong()) | legacy.remove(pos.asLong())) setDirty(); }
    public void remove(BlockPos pos) { if (logs.remove(pos.asLong()) | legacy.remove(pos.asLong())) setDirty(); }
    public void forgetLegacy(Collection<BlockPos> positions) {
        boolean changed = false;
        for (BlockPos pos : positions) changed |= legacy.remove(pos.asLong());
        if (changed) setDirty();
    }

    public static PlacedLogs load(CompoundTag tag, HolderLookup.Provider registries) {
        PlacedLogs data = new PlacedLogs();
        // Data without a Version of at least 2 puts its Logs array into legacy, so those positions
        // never become current records.
        var target = tag.getIntOr("Version", 0) >= 2 ? data.logs : data.legacy;
        for (long pos : tag.getLongArray("Logs").orElseGet(() -> new long[0])) target.add(pos);
        for (long pos : tag.getLongArray("LegacyLogs").orElseGet(() -> new long[0])) data.legacy.add(pos);
        return data;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLongArray("Logs", logs.stream().mapToLong(Long::longValue).toArray());
        tag.putInt("Version", 2);
        tag.putLongArray("LegacyLogs", legacy.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }
}
