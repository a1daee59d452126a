/*
 * Decides whether a cut log belongs to a natural tree and, if so, collects its logs and leaves.
 * inspect runs scan, then checks or clears legacy placement records. scan checks the cut block and
 * floods the trunk footprint at the cut height. It then floods connected logs above with
 * 26-neighbour steps, floods natural leaves out from those logs, and gives up leaves that another
 * trunk reaches at least as soon. Each flood stops with a Failure at an unloaded chunk or a size
 * limit, and logs are read through wood so a CutLogBlockEntity counts as its original state.
 */
package dev.elrerel.immersivetreechop.server;

import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Bounded scanner for connected logs and the leaves that belong to them. */
public final class TreeScanner {
    /**
     * Logs may stand at most MAX_HEIGHT above the cut, and logs and leaves at most MAX_RADIUS from
     * it in horizontal Chebyshev distance.
     */
    public static final int MAX_LOGS = 256;
    public static final int MAX_LEAVES = 2048;
    public static final int MAX_HEIGHT = 40;
    public static final int MAX_RADIUS = 12;
    /**
     * Caps leaves accepted during the flood; MAX_LEAVES is checked later, after shared leaves are
     * removed.
     */
    private static final int MAX_LEAF_PROBES = 8_192;
    /**
     * Step limit counted from an adjacent log as 1, used by both the own and the foreign leaf
     * flood.
     */
    private static final int LEAF_DISTANCE = 6;

    public record Tree(BlockPos cut, Map<BlockPos, BlockState> logs, Map<BlockPos, BlockState> leaves, int width) {}

    public enum Failure {
        NONE, NOT_TRUNK, STUMP, PLACED, UNLOADED, TOO_LARGE, NO_CROWN, CUT_TOO_HIGH, UNSUPPORTED_LOG;
        public String translation() { return "timberfall.scan." + name().toLowerCase(Locale.ROOT); }
    }

    public record Scan(Tree tree, Failure failure) {}
    private static Scan reject(Failure reason) { return new Scan(null, reason); }

    public static BlockState wood(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return Blocks.AIR.defaultBlockState();
        // Positions in unloaded chunks read as air.
        return level.getBlockEntity(pos) instanceof CutLogBlockEntity cut ? cut.original() : level.getBlockState(pos);
    }

    public static boolean upright(BlockState state) {
        return state.is(BlockTags.LOGS) && (!state.hasProperty(RotatedPillarBlock.AXIS) || state.getValue(RotatedPillarBlock.AXIS) == Direction.Axis.Y);
    }

    public static Optional<Tree> find(Level level, BlockPos cut) { return Optional.ofNullable(inspect(level, cut).tree()); }

    public static Scan inspect(Level level, BlockPos cut) {
        // A cut on a legacy record is scanned with legacy records ignored, so they do not block
        // the flood.
        boolean legacy = level instanceof ServerLevel server && PlacedLogs.get(server).legacy(cut);
        Scan result = scan(level, cut, legacy);
        Tree tree = result.tree();
        if (legacy && tree != null) {
            PlacedLogs records = PlacedLogs.get((ServerLevel) level);
            // Recovery needs every log found to carry a legacy record; any other log rejects the
            // tree as placed.
            if (tree.logs().keySet().stream().anyMatch(pos -> !records.legacy(pos))) return reject(Failure.PLACED);
            BlockPos base = cut;
            // Walks down from the cut through loaded, upright logs of the same block, at most
            // MAX_HEIGHT steps, to find the base.
            for (int i = 0; i < MAX_HEIGHT && level.hasChunkAt(base.below()) && upright(wood(level, base.below())) && wood(level, base.below()).getBlock() == wood(level, cut).getBlock(); i++) base = base.below();
            if (!level.hasChunkAt(base.below())) return reject(Failure.UNLOADED);
            if (!level.getBlockState(base.below()).is(BlockTags.DIRT)) return reject(Failure.PLACED);
            // A recovered tree standing on dirt drops the legacy records of its logs and of the trunk below the cut.
            records.forgetLegacy(tree.logs().keySet());
            // Clears the trunk from the base up to, but not including, the cut.
            for (BlockPos pos = base; pos.getY() < cut.getY(); pos = pos.above())
                if (records.legacy(pos)) records.remove(pos);
        }
        return result;
    }

    private static Scan scan(Level level, BlockPos cut, boolean recoverLegacy) {
        if (!level.hasChunkAt(cut)) return reject(Failure.UNLOADED);
        if (!upright(wood(level, cut))) return reject(Failure.NOT_TRUNK);
        // Cut-log blocks flagged as stumps are rejected here and skipped in both floods.
        if (level.getBlockEntity(cut) instanceof CutLogBlockEntity stump && stump.stump()) return reject(Failure.STUMP);
        if (level.getBlockState(cut).hasBlockEntity() && !(level.getBlockEntity(cut) instanceof CutLogBlockEntity)) return reject(Failure.UNSUPPORTED_LOG);
        if (level instanceof ServerLevel server && protectedLog(server, cut, recoverLegacy)) return reject(Failure.PLACED);
        BlockState family = wood(level, cut);
        // The trunk footprint at the cut height must share the same original log type.
        HashSet<BlockPos> footprint = new HashSet<>();
        ArrayDeque<BlockPos> baseQueue = new ArrayDeque<>(); baseQueue.add(cut.immutable());
        while (!baseQueue.isEmpty()) {
            BlockPos pos = baseQueue.removeFirst();
            if (footprint.contains(pos)) continue;
            if (!level.hasChunkAt(pos)) return reject(Failure.UNLOADED);
            // Non-matching blocks are skipped without expanding, so the flood stays inside the
            // connected cross-section.
            if (!upright(wood(level, pos)) || wood(level, pos).getBlock() != family.getBlock()
                    || level.getBlockEntity(pos) instanceof CutLogBlockEntity stump && stump.stump()
                    || level instanceof ServerLevel server && protectedLog(server, pos, recoverLegacy)) continue;
            // The size test precedes add, so at most 16 blocks fit, such as a 4 by 4 trunk; the
            // 17th rejects.
            if (horizontalDistance(pos, cut) > MAX_RADIUS || footprint.size() >= 16) return reject(Failure.TOO_LARGE);
            footprint.add(pos.immutable());
            for (Direction direction : Direction.Plane.HORIZONTAL) baseQueue.add(pos.relative(direction));
        }
        LinkedHashMap<BlockPos, BlockState> logs = new LinkedHashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(); HashSet<BlockPos> seen = new HashSet<>();
        queue.add(cut.immutable());
        int trunkWidth = 0;
        while (!queue.isEmpty()) {
            BlockPos pos = queue.removeFirst();
            // Nothing below the cut height is visited, so the tree never extends under the cut.
            if (!seen.add(pos) || pos.getY() < cut.getY()) continue;
            if (!level.hasChunkAt(pos)) return reject(Failure.UNLOADED);
            BlockState state = wood(level, pos);
            // Only the tag is checked here, not the axis, so sideways logs of the same block join
            // the tree.
            if (state.getBlock() != family.getBlock() || !state.is(BlockTags.LOGS)) continue;
            // Logs carrying a foreign block entity cannot be replaced; stumps are already cut and are skipped.
            if (level.getBlockState(pos).hasBlockEntity() && !(level.getBlockEntity(pos) instanceof CutLogBlockEntity)) return reject(Failure.UNSUPPORTED_LOG);
            if (level.getBlockEntity(pos) instanceof CutLogBlockEntity stump && stump.stump()
                    || level.getBlockEntity(pos) != null && !(level.getBlockEntity(pos) instanceof CutLogBlockEntity)
                    || level instanceof ServerLevel server && protectedLog(server, pos, recoverLegacy)) continue;
            // Logs outside the footprint that stand on their own upright column down to the cut
            // height belong to a neighbouring trunk.
            if (!footprint.contains(new BlockPos(pos.getX(), cut.getY(), pos.getZ())) && independentlyRooted(level, pos, cut.getY())) continue;
            if (pos.getY() > cut.getY() + MAX_HEIGHT || horizontalDistance(pos, cut) > MAX_RADIUS) return reject(Failure.TOO_LARGE);
            logs.put(pos, state);
            if (logs.size() > MAX_LOGS) return reject(Failure.TOO_LARGE);
            if (pos.getY() == cut.getY()) trunkWidth++;
            for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++)
                if (x != 0 || y != 0 || z != 0) queue.add(pos.offset(x, y, z));
        }
        // At least three logs, and one at least two blocks above the cut; logs at y 64 and 65 with
        // a cut at 64 fail.
        if (logs.size() < 3) return reject(Failure.CUT_TOO_HIGH);
        int top = logs.keySet().stream().mapToInt(Vec3i::getY).max().orElse(cut.getY());
        if (top - cut.getY() < 2) return reject(Failure.CUT_TOO_HIGH);
        HashMap<BlockPos, Integer> leafDistances = new HashMap<>(); LinkedHashMap<BlockPos, BlockState> leaves = new LinkedHashMap<>();
        // Natural leaves touching any log face start at distance 1.
        queue.clear(); for (BlockPos log : logs.keySet()) for (Direction dir : Direction.values()) {
            BlockPos neighbour = log.relative(dir); if (level.hasChunkAt(neighbour) && naturalLeaf(level.getBlockState(neighbour))) { leafDistances.put(neighbour, 1); queue.add(neighbour); }
        }
        while (!queue.isEmpty()) {
            BlockPos pos = queue.removeFirst(); if (leaves.containsKey(pos)) continue; if (!level.hasChunkAt(pos)) return reject(Failure.UNLOADED);
            int distance = leafDistances.get(pos); BlockState state = level.getBlockState(pos);
            // A distance is set only when a position is first queued, and the queue is first-in
            // first-out, so each leaf keeps its smallest step count. Leaves at or below the cut
            // height, or beyond LEAF_DISTANCE, are not claimed.
            if (!naturalLeaf(state) || distance > LEAF_DISTANCE || pos.getY() < cut.getY() + 1) continue;
            if (leaves.size() >= MAX_LEAF_PROBES) return reject(Failure.TOO_LARGE);
            leaves.put(pos, state);
            for (Direction dir : Direction.values()) { BlockPos next = pos.relative(dir); if (!leafDistances.containsKey(next)) { leafDistances.put(next, distance + 1); queue.add(next); } }
        }
        // Leaves may be shared with neighbouring trees: measure each leaf's distance from logs that
        // do not belong to this tree.
        HashMap<BlockPos, Integer> foreignDistances = new HashMap<>(); queue.clear();
        // Seeds are accepted leaves touching a log outside this tree, read through wood, at
        // distance 1.
        for (BlockPos leaf : leaves.keySet()) for (Direction dir: Direction.values()) { BlockPos neighbour = leaf.relative(dir); if (!logs.containsKey(neighbour) && wood(level, neighbour).is(BlockTags.LOGS) && foreignDistances.putIfAbsent(leaf, 1) == null) queue.add(leaf); }
        // Spreads only through this tree's accepted leaves and stops expanding at LEAF_DISTANCE.
        while (!queue.isEmpty()) { BlockPos pos = queue.removeFirst(); int distance = foreignDistances.get(pos); if (distance >= LEAF_DISTANCE) continue; for (Direction dir: Direction.values()) { BlockPos next = pos.relative(dir); if (leaves.containsKey(next) && foreignDistances.putIfAbsent(next, distance + 1) == null) queue.add(next); } }
        // Remove a leaf only when another trunk is at least as close as this tree.
        leaves.keySet().removeIf(pos -> foreignDistances.getOrDefault(pos, 99) <= leafDistances.get(pos));
        // One leaf beyond MAX_RADIUS rejects the whole tree.
        if (leaves.size() > MAX_LEAVES || leaves.keySet().stream().anyMatch(pos -> horizontalDistance(pos, cut) > MAX_RADIUS)) return reject(Failure.TOO_LARGE);
        // Fewer than four remaining leaves means no crown; width is the count of logs at the cut
        // height, at least 1.
        return leaves.size() >= 4 ? new Scan(new Tree(cut, logs, leaves, Math.max(1, trunkWidth)), Failure.NONE) : reject(Failure.NO_CROWN);
    }

    private static boolean protectedLog(ServerLevel level, BlockPos pos, boolean recoverLegacy) {
        PlacedLogs records = PlacedLogs.get(level);
        // Manual records always protect; legacy records protect only when the scan is not
        // recovering legacy trees.
        return records.manual(pos) || (!recoverLegacy && records.legacy(pos));
    }

    private static boolean independentlyRooted(Level level, BlockPos pos, int baseY) {
        // Any non-upright block in the column, both ends included, makes the log not independently
        // rooted.
        for (int y = pos.getY(); y >= baseY; y--)
            if (!upright(wood(level, new BlockPos(pos.getX(), y, pos.getZ())))) return false;
        return true;
    }

    public static boolean naturalLeaf(BlockState state) {
        // Leaves without a PERSISTENT property count as natural.
        return state.is(BlockTags.LEAVES) && (!state.hasProperty(LeavesBlock.PERSISTENT) || !state.getValue(LeavesBlock.PERSISTENT));
    }

    /**
     * Horizontal Chebyshev distance: (3, y, −5) against (0, y, 0) gives 5.
     */
    private static int horizontalDistance(BlockPos a, BlockPos b) { return Math.max(Math.abs(a.getX() - b.getX()), Math.abs(a.getZ() - b.getZ())); }
}
