// Stand-in for the game's baked block state models: each block state gets a plain cube baked against the block
// atlas (a log's ends take "<name>_top", its sides "<name>"; leaves are tinted and cut out; air has no quads).
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3f;

public final class BlockStateModelSet {
    /** Corners of each face of the unit cube, counter-clockwise seen from outside, from the top left. */
    private static final float[][] CORNERS = {
            {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1}, // DOWN
            {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0}, // UP
            {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0}, // NORTH
            {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1}, // SOUTH
            {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1}, // WEST
            {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0}  // EAST
    };
    private static final float[] UV = {0, 0, 0, 1, 1, 1, 1, 0};

    private final TextureAtlas atlas;
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public BlockStateModelSet(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    public synchronized BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, this::bake);
    }

    /** The texture of a block's side: "block/<name>", or "block/<name>_top" on the ends of an axis block. */
    public static Identifier texture(BlockState state, Direction side) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        boolean end = state.hasProperty(BlockStateProperties.AXIS)
                && side.getAxis() == state.getValue(BlockStateProperties.AXIS);
        return id.withPath("block/" + id.getPath() + (end ? "_top" : ""));
    }

    /** Every texture the registered blocks use, for stitching the atlas. */
    public static List<Identifier> textures() {
        var all = new java.util.ArrayList<Identifier>();
        for (Block block : BuiltInRegistries.BLOCK) {
            if (block.defaultBlockState().isAir()) continue;
            all.add(texture(block.defaultBlockState(), Direction.NORTH));
            if (block.defaultBlockState().hasProperty(BlockStateProperties.AXIS)) all.add(texture(block.defaultBlockState(), Direction.UP));
        }
        return all;
    }

    /**
     * Every non-air state becomes a full cube textured after its block's name here, whereas the
     * game bakes each state from its blockstate and model files, so stairs, slabs and plants come
     * out as cubes.
     */
    private BlockStateModel bake(BlockState state) {
        var quads = new EnumMap<Direction, List<BakedQuad>>(Direction.class);
        boolean leaves = state.getBlock() instanceof LeavesBlock;
        for (Direction side : Direction.values()) {
            if (state.isAir()) {
                quads.put(side, List.of());
                continue;
            }
            TextureAtlasSprite sprite = atlas.getSprite(texture(state, side));
            float[] corners = CORNERS[side.ordinal()];
            float[] uvs = new float[8];
            for (int i = 0; i < 4; i++) {
                uvs[i * 2] = sprite.getU(UV[i * 2]);
                uvs[i * 2 + 1] = sprite.getV(UV[i * 2 + 1]);
            }
            var normal = new Vector3f(side.getStepX(), side.getStepY(), side.getStepZ());
            quads.put(side, List.of(new BakedQuad(corners, uvs, new int[] {-1, -1, -1, -1}, normal, side, sprite,
                    leaves ? ChunkSectionLayer.CUTOUT : ChunkSectionLayer.SOLID, leaves ? 0 : -1, true, true)));
        }
        var particle = new Material.Baked(new Material(atlas.location(), texture(state, Direction.NORTH)),
                atlas.getSprite(texture(state, Direction.NORTH)));
        return new Cube(quads, particle, leaves ? 1 : 0);
    }

    private record Cube(Map<Direction, List<BakedQuad>> sides, Material.Baked particleMaterial, int materialFlags)
            implements BlockStateModel, BlockStateModelPart {
        @Override public void collectParts(RandomSource random, List<BlockStateModelPart> output) { output.add(this); }
        @Override public List<BakedQuad> getQuads(Direction side) { return side == null ? List.of() : sides.get(side); }
        @Override public boolean useAmbientOcclusion() { return true; }
    }
}
