/*
 * Builds the client config spec once, in a static initialiser, with four settings grouped under a
 * visuals section, and exposes each value as a static handle that callers read at run time.
 */
package dev.elrerel.immersivetreechop;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ImmersiveTreeChopConfig {
    public static final ModConfigSpec CLIENT;
    public static final ModConfigSpec.DoubleValue CAMERA_SHAKE;
    public static final ModConfigSpec.IntValue CHIP_LIMIT;
    public static final ModConfigSpec.BooleanValue SHOW_HINTS;
    public static final ModConfigSpec.BooleanValue SHOW_PROGRESS;

    static {
        var builder = new ModConfigSpec.Builder();
        // The pop before build closes this section; an unmatched push would leave it open when the
        // spec is built.
        builder.translation("timberfall.config.visuals").push("visuals");
        // Loaded values outside a range are corrected, so shake stays within 0 to 1.5 (default
        // 0.65) and the splinter limit within 0 to 256 (default 96).
        CAMERA_SHAKE = builder.comment("Impact camera movement; 0 disables it.")
                .translation("timberfall.config.cameraShake")
                .defineInRange("cameraShake", 0.65, 0.0, 1.5);
        CHIP_LIMIT = builder.comment("Maximum physical wood splinters visible at once; 0 disables them.")
                .translation("timberfall.config.chipLimit")
                .defineInRange("chipLimit", 96, 0, 256);
        SHOW_HINTS = builder.comment("Show the stump removal hint.")
                .translation("timberfall.config.showHints")
                .define("showHints", true);
        SHOW_PROGRESS = builder.comment("Show remaining cutting progress below the crosshair.")
                .translation("timberfall.config.showProgress")
                .define("showProgress", true);
        builder.pop();
        CLIENT = builder.build();
    }

    private ImmersiveTreeChopConfig() {
    }
}
