package dev.elrerel.immersivetreechop.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Client-only entry point; it registers the generated configuration screen as the config menu for
 * this mod id.
 */
@Mod(value = "timberfall", dist = Dist.CLIENT)
public final class ImmersiveTreeChopClient {
    public ImmersiveTreeChopClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, (IConfigScreenFactory) ConfigurationScreen::new);
    }
}
