// Stand-in for net.minecraft.client.renderer.texture.TextureAtlas: textures laid out as 16x16 squares on a
// square grid; each rebuild lays them out anew and counts up the revision.
package net.minecraft.client.renderer.texture;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.resources.Identifier;

public final class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    public static final Identifier MISSING = Identifier.fromNamespaceAndPath("minecraft", "missingno");
    /** Squares per row and column. */
    private static final int GRID = 64;

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private int revision;

    public TextureAtlas(Identifier location) {
        this.location = location;
        place(MISSING);
    }

    public Identifier location() {
        return location;
    }

    /** Counts the rebuilds; a sprite taken before a rebuild may no longer match the atlas. */
    public int revision() {
        return revision;
    }

    /** Stitches the given textures in name order (the missing texture first) and counts up the revision. */
    public synchronized void rebuild(Collection<Identifier> textures) {
        sprites.clear();
        place(MISSING);
        var sorted = new TreeSet<Identifier>();
        sorted.addAll(textures);
        sorted.forEach(this::place);
        revision++;
    }

    /** The sprite of a texture; one not stitched yet is added in the next free square. */
    public synchronized TextureAtlasSprite getSprite(Identifier texture) {
        TextureAtlasSprite sprite = sprites.get(texture);
        // An unknown texture gets a new square, unlike Minecraft, which returns the missing
        // sprite.
        return sprite != null ? sprite : place(texture);
    }

    private TextureAtlasSprite place(Identifier texture) {
        int slot = sprites.size();
        if (slot >= GRID * GRID) return sprites.get(MISSING);
        float size = 1.0F / GRID;
        float u = slot % GRID * size;
        float v = slot / GRID * size;
        var sprite = new TextureAtlasSprite(location, texture, u, u + size, v, v + size);
        sprites.put(texture, sprite);
        return sprite;
    }
}
