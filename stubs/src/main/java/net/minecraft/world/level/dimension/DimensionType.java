// Stand-in for net.minecraft.world.level.dimension.DimensionType: where a dimension's files live in the world folder.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DimensionType {
    private DimensionType() {}

    /** Every dimension keeps its files under dimensions/<namespace>/<path> of the world folder. */
    public static Path getStorageFolder(final ResourceKey<Level> dimension, final Path worldFolder) {
        final Identifier id = dimension.identifier();
        return worldFolder.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }
}
