// Stand-in for FML's ModConfig: one registered config of a mod, tied to its file in the config folder.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;
    private final Path file;

    public ModConfig(final Type type, final ModConfigSpec spec, final String modId, final Path configDir) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        // Every type, SERVER too, lands in configDir; NeoForge keeps SERVER configs in each
        // world's serverconfig folder.
        this.file = configDir.resolve(modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
    }

    public Type getType() { return type; }
    public ModConfigSpec getSpec() { return spec; }
    public String getModId() { return modId; }
    public String getFileName() { return file.getFileName().toString(); }
    public Path getFullPath() { return file; }
}
