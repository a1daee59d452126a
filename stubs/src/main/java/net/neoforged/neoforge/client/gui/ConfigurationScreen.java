// Stand-in for net.neoforged.neoforge.client.gui.ConfigurationScreen: NeoForge's generic config screen for a mod;
// here a titled screen with a Done button back to the parent.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    private final Screen parent;

    public ConfigurationScreen(final ModContainer container, final Screen parent) {
        super(Component.literal(container.getModId()));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 - 100, height - 27, 200, 20).build());
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
