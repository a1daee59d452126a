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
        super(Component.m_237113_("Immersive Tree Chop"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        int x = f_96543_ / 2 - 140;
        int y = f_96544_ / 2 - 65;
        m_142416_(Button.m_253074_(label("cameraShake",
                String.format(Locale.ROOT, "%.2f", ImmersiveTreeChopConfig.CAMERA_SHAKE.get())), button -> {
                    double value = ImmersiveTreeChopConfig.CAMERA_SHAKE.get();
                    // Steps 0 → .65 → 1 → 1.5 → 0. Any value below .3 jumps to .65, and 1.4 or
                    // more wraps to 0, so the button cycles even from a value that is off the
                    // ladder.
                    value = value < .3 ? .65 : value < .9 ? 1 : value < 1.4 ? 1.5 : 0;
                    ImmersiveTreeChopConfig.CAMERA_SHAKE.set(value);
                    // The label is rebuilt from the local value rather than read back from the
                    // config, so it shows exactly what was just set.
                    button.m_93666_(label("cameraShake", String.format(Locale.ROOT, "%.2f", value)));
                }).m_252987_(x, y, 280, 20).m_253136_());
        m_142416_(Button.m_253074_(label("chipLimit", ImmersiveTreeChopConfig.CHIP_LIMIT.get()), button -> {
            int value = ImmersiveTreeChopConfig.CHIP_LIMIT.get();
            // Steps 48 → 96 → 192 → 256 → 0 and back to 48. A value of 256 or more, like 300,
            // wraps to 0 on the next press.
            value = value < 48 ? 48 : value < 96 ? 96 : value < 192 ? 192 : value < 256 ? 256 : 0;
            ImmersiveTreeChopConfig.CHIP_LIMIT.set(value);
            button.m_93666_(label("chipLimit", value));
        }).m_252987_(x, y + 26, 280, 20).m_253136_());
        m_142416_(Button.m_253074_(label("showHints", onOff(ImmersiveTreeChopConfig.SHOW_HINTS.get())),
                button -> {
                    boolean value = !ImmersiveTreeChopConfig.SHOW_HINTS.get();
                    ImmersiveTreeChopConfig.SHOW_HINTS.set(value);
                    button.m_93666_(label("showHints", onOff(value)));
                }).m_252987_(x, y + 52, 280, 20).m_253136_());
        m_142416_(Button.m_253074_(label("showProgress", onOff(ImmersiveTreeChopConfig.SHOW_PROGRESS.get())),
                button -> {
                    boolean value = !ImmersiveTreeChopConfig.SHOW_PROGRESS.get();
                    ImmersiveTreeChopConfig.SHOW_PROGRESS.set(value);
                    button.m_93666_(label("showProgress", onOff(value)));
                }).m_252987_(x, y + 78, 280, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(f_96543_ / 2 - 70, y + 112, 140, 20).m_253136_());
    }

    private Component onOff(boolean value) {
        return Component.m_237115_(value ? "options.on" : "options.off");
    }

    /**
     * Appends ": value" to the translated option name. A Component value is used as is, so on/off
     * stays translated, and anything else is shown through String.valueOf.
     */
    private Component label(String option, Object value) {
        return Component.m_237115_("timberfall.config." + option).m_130946_(": ")
                .m_7220_(value instanceof Component component ? component : Component.m_237113_(String.valueOf(value)));
    }

    @Override
    public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first, then the title, then the widgets in super, so the buttons
        // paint over both.
        m_280273_(gui);
        gui.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 95, 0xffddc6a7);
        super.m_88315_(gui, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Closing saves the client config once, covering the Done button too. The toggles above
        // only set values in memory.
        ImmersiveTreeChopConfig.CLIENT.save();
        f_96541_.m_91152_(parent);
    }
}
