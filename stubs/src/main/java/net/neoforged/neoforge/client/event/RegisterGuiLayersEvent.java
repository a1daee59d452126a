// Stand-in for net.neoforged.neoforge.client.event.RegisterGuiLayersEvent: adds GUI layers to Minecraft's Gui, in order.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

public final class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private static List<Gui.Layer> layers() { return Minecraft.getInstance().gui.layers; }

    private static int indexOf(Identifier id) {
        var layers = layers();
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).id().equals(id)) return i;
        throw new IllegalArgumentException("No GUI layer " + id);
    }

    public void registerAboveAll(Identifier id, GuiLayer layer) { layers().add(new Gui.Layer(id, layer)); }

}
