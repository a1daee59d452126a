/*
 * Handles server-side axe chopping. begin checks the target and records one pending stroke per
 * player in STROKES, and sets a cooldown in COOLDOWNS. A later player tick resolves the stroke
 * through applyStrike, which carves a cut log's voxel volume. section then measures the weakest
 * horizontal row across every stem at the tree's cut height. When that row's remaining strength
 * drops to the threshold, fell swaps the tree for a falling entity and turns the cut row into
 * stumps. A thread-local depth counter lets permission probes post break events without changing
 * PlacedLogs, which the place and break handlers keep up to date. A demo command builds a test
 * tree.
 */
package dev.elrerel.immersivetreechop.server;

import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;
import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;
import dev.elrerel.immersivetreechop.entity.PhysicalWoodEntity;
import dev.elrerel.immersivetreechop.network.StrokePayload;
import dev.elrerel.immersivetreechop.physics.SafeRay;
import dev.elrerel.immersivetreechop.wood.WoodVolume;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockItemTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class Chopping {
    /**
     * Snapshot of a pending swing. wood and cut record the target so tick can tell whether it was
     * replaced, impact is the game time when the strike resolves, and tool is later compared by
     * reference, not by contents.
     */
    private record Stroke(ServerLevel level, BlockPos pos, BlockState wood,
                          CutLogBlockEntity cut, ItemStack tool, long impact,
                          int seed, Vec3 point, Direction face, int duration, int requestId) {}

    /**
     * At most one pending stroke per player. begin refuses a new one while an entry exists, and
     * tick, logout and stopped remove entries.
     */
    private static final Map<UUID, Stroke> STROKES = new HashMap<>();
    /**
     * Earliest game time at which a player may begin again: now + duration after a started stroke,
     * now + 8 after a rejected target.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    /**
     * Pre-incremented at each use, so successive payloads and strikes receive distinct seeds.
     */
    private static int nextSeed;
    // Nesting depth of break events posted only to probe permissions; broken() ignores those.
    private static final ThreadLocal<Integer> PERMISSION_PROBES = ThreadLocal.withInitial(() -> 0);
    /**
     * Caps the stroke ray at 2.2 blocks even when the player's block interaction range is longer.
     */
    public static final double REACH = 2.2D;

    /**
     * An empty stack is never an axe. Otherwise AxeItem subclasses and any item able to strip logs
     * qualify.
     */
    public static boolean axe(final ItemStack stack) {
        return !stack.isEmpty() && (stack.getItem() instanceof AxeItem
                || stack.canPerformAction(ItemAbilities.AXE_STRIP));
    }

    /**
     * Stroke length in ticks. With destroy speed 8 against an oak log, base = max(12, 22-8) = 14.
     * Efficiency 5 gives divisor 1 + 0.6 + 0.625 = 2.225, so round(14/2.225) = 6, which is also
     * the floor. With no efficiency the result is 14.
     */
    public static int duration(final ItemStack tool) {
        final int base = Math.max(12, 22 - Math.round(tool.getDestroySpeed(Blocks.OAK_LOG.defaultBlockState())));
        // Highest efficiency level among the stack's enchantments, or 0 when it has none. It is
        // then clamped to 0..5 so the divisor stays at most 2.225.
        int efficiency = tool.getTagEnchantments().entrySet().stream()
                .filter(entry -> entry.getKey().is(Enchantments.EFFICIENCY))
                .mapToInt(Object2IntMap.Entry::getIntValue)
                .max().orElse(0);
        efficiency = Math.max(0, Math.min(5, efficiency));
        return Math.max(6,
                Math.round(base / (1.0F + 0.12F * efficiency + 0.025F * efficiency * efficiency)));
    }

    /**
     * Impact lands halfway through the stroke, using integer division, so duration 13 gives tick
     * 6.
     */
    public static int contactTick(final ItemStack tool) {
        return duration(tool) / 2;
    }

    /**
     * Carve power. Destroy speed is capped at 12, so the numerator is at most 0.384. Each extra
     * unit of tree width adds 0.2 to the divisor: speed 8 at width 1 gives 0.296, and at width 2
     * gives 0.296/1.2, about 0.247.
     */
    public static float force(final ItemStack tool, final int width) {
        return (0.12F + Math.min(12.0F, tool.getDestroySpeed(Blocks.OAK_LOG.defaultBlockState())) * 0.022F)
                / (1.0F + (width - 1) * 0.2F);
    }

    public static boolean begin(final ServerPlayer player, final BlockPos pos) {
        return begin(player, pos, 0);
    }

    /**
     * Starts a stroke. A rejection sends status -2 only to the requester, and an accepted stroke
     * broadcasts status -1 to players within 48 blocks.
     */
    public static boolean begin(final ServerPlayer player, final BlockPos pos, final int requestId) {
        final ServerLevel level = player.level();
        final long now = level.getGameTime();
        // A stroke is rejected while on cooldown or while one is still pending. This path leaves
        // the cooldown unchanged.
        if (now < COOLDOWNS.getOrDefault(player.getUUID(), 0L) || STROKES.containsKey(player.getUUID())) {
            PacketDistributor.sendToPlayer(player, new StrokePayload(player.getId(), pos,
                    Direction.NORTH, Blocks.OAK_LOG.defaultBlockState(), -2, 0, player.getEyePosition(),
                    ++nextSeed, 0, requestId));
            return false;
        }
        // The ray is cast before validation so that even the failure payload carries the looked-at
        // point.
        final BlockHitResult hit = ray(player);
        final int seed = ++nextSeed;
        // When valid fails, scan stays null and no overlay is shown. When the scan runs but finds
        // no tree, the player sees its failure reason.
        final TreeScanner.Scan scan = valid(player, pos) ? TreeScanner.inspect(level, pos) : null;
        if (scan == null || scan.tree() == null) {
            PacketDistributor.sendToPlayer(player, new StrokePayload(player.getId(), pos,
                    Direction.NORTH, Blocks.OAK_LOG.defaultBlockState(), -2, 0,
                    hit.getLocation(), seed, 0, requestId));
            if (scan != null) player.sendOverlayMessage(Component.translatable(scan.failure().translation()));
            // A short 8-tick cooldown after a refused target limits repeated scans.
            COOLDOWNS.put(player.getUUID(), now + 8L);
            return false;
        }
        final ItemStack held = player.getMainHandItem();
        final int duration = duration(held);
        STROKES.put(player.getUUID(), new Stroke(level, pos.immutable(),
                TreeScanner.wood(level, pos), level.getBlockEntity(pos) instanceof CutLogBlockEntity cut ? cut : null,
                held, now + contactTick(held), seed, hit.getLocation(),
                hit.getDirection(), duration, requestId));
        // The cooldown covers the whole stroke, while impact comes at contactTick. So the stroke
        // resolves before the next one can start.
        COOLDOWNS.put(player.getUUID(), now + duration);
        PacketDistributor.sendToPlayersNear(level, null, pos.getX(), pos.getY(), pos.getZ(), 48.0,
                new StrokePayload(player.getId(), pos, face(hit, player.getDirection()),
                        TreeScanner.wood(level, pos), -1, duration, hit.getLocation(), seed, 0, requestId));
        player.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, player.blockPosition(), ImmersiveTreeChop.SWISH.get(), SoundSource.PLAYERS,
                0.65F, 0.9F + level.getRandom().nextFloat() * 0.18F);
        return true;
    }

    public static BlockHitResult ray(final ServerPlayer player) {
        final Vec3 eye = player.getEyePosition();
        final Vec3 look = player.getLookAngle();
        final Vec3 end = eye.add(look.scale(Math.min(REACH, player.blockInteractionRange())));
        // When SafeRay.loaded reports false, a miss facing the nearest axis of the look vector is
        // returned instead of clipping through the level.
        if (!SafeRay.loaded(player.level(), eye, end)) {
            return BlockHitResult.miss(end, Direction.getApproximateNearest(look.x, look.y, look.z),
                    BlockPos.containing(end));
        }
        return player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
    }

    /**
     * The looking direction is not used. The struck face always comes from the hit result.
     */
    public static Direction face(final BlockHitResult hit, final Direction looking) {
        return hit.getDirection();
    }

    /**
     * True only when the player can act, holds an axe, and the ray lands on exactly pos with no
     * pickable entity closer within entity reach.
     */
    public static boolean valid(final ServerPlayer player, final BlockPos pos) {
        if (!player.isAlive() || player.isSpectator() || !player.mayBuild() || player.isShiftKeyDown()
                || player.isUsingItem() || !axe(player.getMainHandItem())
                || !player.level().hasChunkAt(pos) || !player.mayInteract(player.level(), pos)) return false;
        final BlockHitResult hit = ray(player);
        if (hit.getType() != HitResult.Type.BLOCK || !hit.getBlockPos().equals(pos)) return false;
        final Vec3 eye = player.getEyePosition(), contact = hit.getLocation();
        final double woodDistance = eye.distanceToSqr(contact);
        final double entityReach = player.entityInteractionRange();
        // The wood is only reachable if no pickable entity in reach lies in front of it.
        return player.level().getEntities(player, new AABB(eye, contact).inflate(1), entity ->
                        entity.isPickable() && !entity.isSpectator())
                .stream().filter(entity -> entity.getRootVehicle() != player.getRootVehicle()
                        || entity.canRiderInteract())
                .noneMatch(entity -> {
                    // Each candidate box is widened by its pick radius. PhysicalWoodEntity uses
                    // its own ray test. If the eye is already inside a box, the eye itself counts
                    // as the hit point at distance zero.
                    final AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
                    final Optional<Vec3> point = entity instanceof PhysicalWoodEntity wood
                            ? wood.rayHit(eye, contact)
                            : (box.contains(eye) ? Optional.of(eye) : box.clip(eye, contact));
                    // The 1.0e-5 margin means an entity at the same distance as the wood contact
                    // does not block it.
                    return point.map(p -> eye.distanceToSqr(p) <= entityReach * entityReach
                                    && eye.distanceToSqr(p) + 1.0e-5D < woodDistance)
                            .orElse(false);
                });
    }

    /**
     * Resolves a pending stroke once game time reaches its impact tick. Every path after impact
     * removes the entry first, so each stroke resolves at most once.
     */
    @SubscribeEvent
    public static void tick(final PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        final Stroke stroke = STROKES.get(player.getUUID());
        if (stroke == null) return;
        // A dimension change while swinging turns the stroke into a miss at once.
        if (player.level() != stroke.level) {
            STROKES.remove(player.getUUID()); miss(player, stroke); return;
        }
        if (stroke.level.getGameTime() < stroke.impact) return;
        STROKES.remove(player.getUUID());
        // The target is unchanged only if the wood state matches and, for strokes begun on a cut
        // log, the same block entity object is still there.
        final boolean sameTarget = TreeScanner.wood(stroke.level, stroke.pos).equals(stroke.wood)
                && (stroke.cut == null
                || stroke.level.getBlockEntity(stroke.pos) == stroke.cut);
        // The tool check compares stack references, so a swapped or replaced stack makes the
        // stroke miss even if the item is identical.
        if (player.getMainHandItem() != stroke.tool || !sameTarget || !valid(player, stroke.pos)) {
            miss(player, stroke); return;
        }
        // The ray is cast again at impact so the carve point reflects where the player looks now.
        // It is expressed relative to the block's lower corner.
        final BlockHitResult hit = ray(player);
        if (!applyStrike(player, stroke.pos, hit.getDirection(),
                hit.getLocation().subtract(Vec3.atLowerCornerOf(stroke.pos)),
                stroke.seed, stroke.requestId)) miss(player, stroke);
    }

    /**
     * Status -3 tells only the striking player that the stroke missed, and echoes the stroke's
     * original face, point and seed.
     */
    private static void miss(final ServerPlayer player, final Stroke stroke) {
        PacketDistributor.sendToPlayer(player, new StrokePayload(player.getId(), stroke.pos,
                stroke.face, stroke.wood, -3, stroke.duration, stroke.point, stroke.seed, 0, stroke.requestId));
    }

    /**
     * Finds a carve point without a client-supplied position. It starts near the block centre at y
     * 0.45 and walks inward from the struck face.
     */
    public static boolean applyStrike(final ServerPlayer player, final BlockPos pos, final Direction face) {
        Vec3 local = new Vec3(0.5D, 0.45D, 0.5D);
        final Vec3 normal = Vec3.atLowerCornerOf(face.getUnitVec3i());
        final WoodVolume volume = player.level().getBlockEntity(pos) instanceof CutLogBlockEntity cut
                ? cut.volume() : new WoodVolume();
        // Step inward from the struck face until the first solid voxel.
        for (int i = 0; i < 16; i++) {
            // For face UP the first probe is y = 0.45 + 0.499 = 0.949, voxel 15, then 0.886, voxel
            // 14, one voxel per step. If nothing is solid, local stays at the centre start.
            final Vec3 point = local.add(normal.scale(0.5D - i / 16.0D - 0.001D));
            if (volume.solid((int) (point.x * 16), (int) (point.y * 16), (int) (point.z * 16))) {
                // The point is moved back 0.001 toward the face and clamped into the unit cube so
                // the bounds check in the private overload accepts it.
                local = point.add(normal.scale(0.001D));
                local = new Vec3(Math.max(0, Math.min(1, local.x)), Math.max(0, Math.min(1, local.y)),
                        Math.max(0, Math.min(1, local.z)));
                break;
            }
        }
        return applyStrike(player, pos, face, local, ++nextSeed);
    }

    public static boolean applyStrike(final ServerPlayer player, final BlockPos pos,
                                      final Direction face, final Vec3 local, final int seed) {
        return applyStrike(player, pos, face, local, seed, 0);
    }

    private static boolean applyStrike(final ServerPlayer player, final BlockPos pos, final Direction face,
                                       final Vec3 local, final int seed, final int requestId) {
        // Local coordinates must be finite and inside the unit cube, with a 1e-6 tolerance, or
        // nothing is changed.
        if (!Double.isFinite(local.x) || !Double.isFinite(local.y) || !Double.isFinite(local.z)
                || local.x < -1.0e-6D || local.y < -1.0e-6D || local.z < -1.0e-6D
                || local.x > 1.000001D || local.y > 1.000001D || local.z > 1.000001D) return false;
        final ServerLevel level = player.level();
        final TreeScanner.Tree tree = TreeScanner.find(level, pos).orElse(null);
        if (tree == null || !player.isAlive() || player.isSpectator()
                || !player.mayBuild() || player.isShiftKeyDown() || player.isUsingItem()
                || !axe(player.getMainHandItem()) || !mayBreak(player, pos)) return false;
        final BlockState wood = TreeScanner.wood(level, pos);
        CutLogBlockEntity cut = level.getBlockEntity(pos) instanceof CutLogBlockEntity existing ? existing : null;
        // The carve is tried on a copy first, so strength and finishing can be judged before the
        // block is altered.
        final WoodVolume preview = cut == null ? new WoodVolume() : cut.volume().copy();
        final float power = force(player.getMainHandItem(), tree.width());
        final int strokeDuration = duration(player.getMainHandItem());
        final int removed = preview.carve(local, face, power, seed);
        // A stroke that removes no voxels fails without converting the block or using durability.
        if (removed == 0) return false;
        final Section section = section(level, tree, pos, preview);
        // Felling happens at strength 0.28 or below. Progress maps strength 1..0.28 onto 0..1:
        // strength 0.64 gives 0.36/0.72 = 0.5.
        final boolean finish = section.strength <= 0.28F;
        // Before felling, the player must be allowed to break every other log and every leaf of
        // the tree, otherwise the strike is refused.
        if (finish && (!tree.logs().keySet().stream().filter(p -> !p.equals(pos))
                .allMatch(p -> mayBreak(player, p))
                || !tree.leaves().keySet().stream().allMatch(p -> mayBreak(player, p)))) return false;
        final boolean newCut = cut == null;
        // Volume before this carve, kept so a failed fell can undo the carve on an existing cut
        // log.
        final WoodVolume retained = cut == null ? null : cut.volume().copy();
        if (cut == null) {
            // A plain log is converted to a cut log first. If the block or its entity is not there
            // afterwards, the strike fails.
            if (!level.setBlock(pos, ImmersiveTreeChop.CUT_LOG.get().defaultBlockState(), Block.UPDATE_ALL)
                    || !(level.getBlockEntity(pos) instanceof CutLogBlockEntity created)) return false;
            cut = created; cut.initialize(wood, face);
        }
        // The real carve uses the same arguments as the preview carve.
        cut.carve(local, face, power, seed);
        final float progress = Math.min(1.0F, (1.0F - section.strength) / 0.72F);
        final ItemStack lootTool = player.getMainHandItem().copy();
        if (finish) {
            // Falls along the summed weakness of the weakest row when it is large enough (squared
            // length above 0.0003). Otherwise it uses the player's horizontal look direction.
            final Vec3 direction = section.weakness.lengthSqr() > 0.0003D
                    ? section.weakness.normalize()
                    : new Vec3(player.getLookAngle().x, 0, player.getLookAngle().z).normalize();
            // Height is the middle of the weakest row in block units: row 5 gives 5.5/16 =
            // 0.34375.
            if (!fell(player, tree, (section.row + 0.5F) / 16.0F, direction, face, lootTool)) {
                // If the falling entity was refused, a newly made cut log reverts to its wood
                // state, and an existing one gets its earlier volume back.
                if (newCut) level.setBlock(pos, wood, Block.UPDATE_ALL);
                else cut.restoreVolume(retained);
                return false;
            }
        }
        // Durability and sound are applied only after the strike has fully succeeded.
        player.getMainHandItem().hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        level.playSound(null, pos, ImmersiveTreeChop.CHOP.get(), SoundSource.BLOCKS,
                1.0F, 0.97F + level.getRandom().nextFloat() * 0.06F);
        // Players within 64 blocks get the progress, the removed voxel count and the absolute
        // world contact point.
        PacketDistributor.sendToPlayersNear(level, null, pos.getX(), pos.getY(), pos.getZ(), 64.0,
                new StrokePayload(player.getId(), pos, face, wood, progress, strokeDuration,
                        Vec3.atLowerCornerOf(pos).add(local), seed, removed, requestId));
        return true;
    }

    /**
     * strength is the solid fraction of the weakest row, row is its index 0..15, and weakness is
     * the summed weakness direction of that row across stems.
     */
    private record Section(float strength, int row, Vec3 weakness) {}

    /**
     * Reads current progress without a preview, clamped to 0..1. A null tree reads as 0.
     */
    public static float progress(final Level level, final TreeScanner.Tree tree) {
        if (tree == null) return 0;
        return Math.max(0, Math.min(1, (1 - section(level, tree, null, null).strength) / 0.72F));
    }

    /**
     * Each stem at the cut height has 16 rows of 256 cells. Plain logs count as full. For two
     * stems where one has 100 cells in row 7, strength is 356/512, about 0.695. The strict
     * comparison keeps the lowest row on ties.
     */
    private static Section section(final Level level, final TreeScanner.Tree tree, final BlockPos struck,
                                   final WoodVolume preview) {
        final List<BlockPos> stems = tree.logs().keySet().stream()
                .filter(stem -> stem.getY() == tree.cut().getY()).toList();
        int weakest = stems.size() * 256, row = 0; Vec3 weakness = Vec3.ZERO;
        // With no stems at the cut height, strength 1 is returned, so such a tree never reaches
        // the finishing threshold.
        if (stems.isEmpty()) return new Section(1, 0, Vec3.ZERO);
        for (int y = 0; y < 16; y++) {
            int cells = 0; Vec3 moment = Vec3.ZERO;
            for (final BlockPos pos : stems) {
                // The struck stem is read from the preview so the pending carve counts before it
                // is applied.
                if (pos.equals(struck)) {
                    cells += preview.row(y); moment = moment.add(preview.weaknessDirection(y));
                } else if (level.getBlockEntity(pos) instanceof CutLogBlockEntity c) {
                    cells += c.volume().row(y); moment = moment.add(c.volume().weaknessDirection(y));
                } else cells += 256;
            }
            if (cells < weakest) { weakest = cells; row = y; weakness = moment; }
        }
        return new Section((float) weakest / (stems.size() * 256), row, weakness);
    }

    /**
     * A posted BreakBlockEvent that ends up cancelled means breaking is denied.
     */
    private static boolean mayBreak(final ServerPlayer player, final BlockPos pos) {
        if (!player.mayInteract(player.level(), pos)) return false;
        final int depth = PERMISSION_PROBES.get();
        // The depth is restored in finally, so nested probes and exceptions leave the counter
        // balanced.
        PERMISSION_PROBES.set(depth + 1);
        try {
            return !NeoForge.EVENT_BUS.post(new BreakBlockEvent(player.level(), pos,
                    player.level().getBlockState(pos), player)).isCanceled();
        } finally { PERMISSION_PROBES.set(depth); }
    }

    /**
     * Adds the falling entity first. If the level refuses it, nothing has changed yet and false
     * lets the caller roll back.
     */
    private static boolean fell(final ServerPlayer player, final TreeScanner.Tree tree, final float height,
                                final Vec3 direction, final Direction face, final ItemStack lootTool) {
        final ServerLevel level = player.level();
        final FallingTreeEntity falling = FallingTreeEntity.create(level, tree, height, direction, player, lootTool);
        if (!level.addFreshEntity(falling)) return false;
        // Leaves are cleared with client updates only, without the neighbour updates of
        // UPDATE_ALL.
        for (final BlockPos pos : tree.leaves().keySet()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        for (final BlockPos pos : tree.logs().keySet()) {
            // Logs in the cut row become stumps at the fall height, and all other logs become air.
            if (pos.getY() == tree.cut().getY()) {
                // Cut-row stems that were never carved are converted and initialized from their
                // recorded state before becoming stumps.
                if (!(level.getBlockEntity(pos) instanceof CutLogBlockEntity)) {
                    level.setBlock(pos, ImmersiveTreeChop.CUT_LOG.get().defaultBlockState(), Block.UPDATE_ALL);
                    ((CutLogBlockEntity) level.getBlockEntity(pos)).initialize(tree.logs().get(pos), face);
                }
                ((CutLogBlockEntity) level.getBlockEntity(pos)).makeStump(height);
            } else level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        level.playSound(null, tree.cut(), ImmersiveTreeChop.FALL.get(), SoundSource.BLOCKS, 1.6F, 1.0F);
        return true;
    }

    /**
     * When the player holds an axe on the server and is not sneaking, left-clicks are cancelled on
     * stumps and on blocks where a tree is found.
     */
    @SubscribeEvent
    public static void mining(final PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity().isShiftKeyDown() || !axe(event.getItemStack()) || event.getLevel().isClientSide()) return;
        if (event.getLevel().getBlockEntity(event.getPos()) instanceof CutLogBlockEntity cut && cut.stump()) {
            event.setCanceled(true); return;
        }
        if (TreeScanner.find(event.getLevel(), event.getPos()).isPresent()) event.setCanceled(true);
    }

    /**
     * Runs at lowest priority and skips cancelled events, so only placements that go ahead change
     * PlacedLogs.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void place(final BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Player)) return;
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            final List<BlockSnapshot> snapshots = multi.getReplacedBlockSnapshots();
            // A multi-place that replaced a sapling and now includes a natural leaf counts as a
            // grown tree: its logs are removed from PlacedLogs instead of added.
            final boolean grewTree = snapshots.stream().anyMatch(replaced -> replaced.getState().is(BlockItemTags.SAPLINGS.block()))
                    && snapshots.stream().anyMatch(replaced -> TreeScanner.naturalLeaf(replaced.getCurrentState()));
            for (final BlockSnapshot snapshot : snapshots) {
                if (snapshot.getCurrentState().is(BlockTags.LOGS)) {
                    if (grewTree) PlacedLogs.get(level).remove(snapshot.getPos());
                    else PlacedLogs.get(level).add(snapshot.getPos());
                }
            }
        } else if (event.getPlacedBlock().is(BlockTags.LOGS)) PlacedLogs.get(level).add(event.getPos());
    }

    /**
     * Break events posted by mayBreak probes, and cancelled breaks, leave the placed-log record
     * untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void broken(final BreakBlockEvent event) {
        if (PERMISSION_PROBES.get() == 0 && !event.isCanceled() && event.getLevel() instanceof ServerLevel level &&
                PlacedLogs.get(level).contains(event.getPos())) PlacedLogs.get(level).remove(event.getPos());
    }

    /**
     * Drops the player's pending stroke and cooldown so the maps do not keep entries for players
     * who have left.
     */
    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        STROKES.remove(event.getEntity().getUUID());
        COOLDOWNS.remove(event.getEntity().getUUID());
    }

    /**
     * The maps are static, so they are cleared when the server stops.
     */
    @SubscribeEvent
    public static void stopped(final ServerStoppedEvent event) { STROKES.clear(); COOLDOWNS.clear(); }

    /**
     * Requires gamemaster permission. The demo subcommand builds an oak tree four blocks ahead of
     * the player.
     */
    @SubscribeEvent
    public static void commands(final RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("immersivetreechop")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.literal("demo").executes(context -> {
                    final ServerPlayer player = context.getSource().getPlayerOrException();
                    final ServerLevel level = player.level();
                    final BlockPos root = player.blockPosition().relative(player.getDirection(), 4);
                    // The whole 5x8x5 region, from the root level up seven blocks, must be
                    // replaceable, or the command fails and places nothing.
                    for (final BlockPos p : BlockPos.betweenClosed(root.offset(-2, 0, -2), root.offset(2, 7, 2))) {
                        if (!level.getBlockState(p).canBeReplaced()) {
                            context.getSource().sendFailure(Component.translatable("timberfall.demo_obstructed"));
                            return 0;
                        }
                    }
                    level.setBlock(root.below(), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
                    for (int y = 0; y < 6; y++) level.setBlock(root.above(y), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
                    // Leaves fill layers 3..6 within Manhattan distance 3 (2 at the top layer).
                    // They go only into empty spots, so the trunk is never overwritten.
                    for (int y = 3; y < 7; y++) for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                        final BlockPos p = root.offset(x, y, z);
                        if (level.isEmptyBlock(p) && Math.abs(x) + Math.abs(z) <= (y == 6 ? 2 : 3))
                            level.setBlock(p, Blocks.OAK_LEAVES.defaultBlockState()
                                    .setValue(LeavesBlock.DISTANCE, 1), Block.UPDATE_ALL);
                    }
                    context.getSource().sendSuccess(() -> Component.translatable("timberfall.demo_created"), false);
                    return 1;
                })));
    }
}
