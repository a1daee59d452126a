/*
 * Provides an in-game settings screen for the mod's four client options. Each cycling button reads
 * the current config value, moves it to the next step or flips it, writes it back and relabels
 * itself, so the label always shows the stored value. Closing the screen, by the Done button or
 * any other route into onClose, saves the client config and returns to the parent screen.
 */
package dev.elrerel.immersivetreechop.client;

import dev.elrerel.immersivetreechop.ImmersiveTreeChopConfig;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class ChopConfigScreen extends Screen {
    private final Screen parent;

    ChopConfigScreen(Screen parent) {
        super(Component.literal("Immersive Tree Chop"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Centres a 280-wide column; rows are 26 pixels apart and the Done button sits a little
        // lower, at y + 112.
        int x = width / 2 - 140;
        int y = height / 2 - 65;
        addRenderableWidget(Button.builder(label("cameraShake",
                String.format(Locale.ROOT, "%.2f", ImmersiveTreeChopConfig.CAMERA_SHAKE.get())), button -> {
                    double value = ImmersiveTreeChopConfig.CAMERA_SHAKE.get();
                    // Cycles 0 → .65 → 1 → 1.5 → 0; values between the steps snap upward, for
                    // example .5 goes to 1, and anything from 1.4 upward wraps to 0.
                    value = value < .3 ? .65 : value < .9 ? 1 : value < 1.4 ? 1.5 : 0;
                    ImmersiveTreeChopConfig.CAMERA_SHAKE.set(value);
                    button.setMessage(label("cameraShake", String.format(Locale.ROOT, "%.2f", value)));
                }).bounds(x, y, 280, 20).build());
        addRenderableWidget(Button.builder(label("chipLimit", ImmersiveTreeChopConfig.CHIP_LIMIT.get()), button -> {
            int value = ImmersiveTreeChopConfig.CHIP_LIMIT.get();
            // Cycles 48 → 96 → 192 → 256 → 0 → 48; an out-of-step value such as 100 snaps up to
            // 192, and any value of 256 or more wraps to 0.
            value = value < 48 ? 48 : value < 96 ? 96 : value < 192 ? 192 : value < 256 ? 256 : 0;
            ImmersiveTreeChopConfig.CHIP_LIMIT.set(value);
            button.setMessage(label("chipLimit", value));
        }).bounds(x, y + 26, 280, 20).build());
        addRenderableWidget(Button.builder(label("showHints", onOff(ImmersiveTreeChopConfig.SHOW_HINTS.get())),
                button -> {
                    boolean value = !ImmersiveTreeChopConfig.SHOW_HINTS.get();
                    ImmersiveTreeChopConfig.SHOW_HINTS.set(value);
                    button.setMessage(label("showHints", onOff(value)));
                }).bounds(x, y + 52, 280, 20).build());
        addRenderableWidget(Button.builder(label("showProgress", onOff(ImmersiveTreeChopConfig.SHOW_PROGRESS.get())),
                button -> {
                    boolean value = !ImmersiveTreeChopConfig.SHOW_PROGRESS.get();
                    ImmersiveTreeChopConfig.SHOW_PROGRESS.set(value);
                    button.setMessage(label("showProgress", onOff(value)));
                }).bounds(x, y + 78, 280, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 - 70, y + 112, 140, 20).build());
    }

    private Component onOff(boolean value) {
        return Component.translatable(value ? "options.on" : "options.off");
    }

    private Component label(String option, Object value) {
        // Builds "<translated option name>: <value>", using a Component value as it is and turning
        // any other value into literal text.
        return Component.translatable("timberfall.config." + option).append(": ")
                .append(value instanceof Component component ? component : Component.literal(String.valueOf(value)));
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first, then the title, then the widgets through super, so
        // nothing drawn earlier covers the buttons.
        renderBackground(gui);
        gui.drawCenteredString(font, title, width / 2, height / 2 - 95, 0xffddc6a7);
        super.render(gui, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Button clicks only set values in memory; this is the point where they are written out.
        ImmersiveTreeChopConfig.CLIENT.save();
        minecraft.setScreen(parent);
    }
}
