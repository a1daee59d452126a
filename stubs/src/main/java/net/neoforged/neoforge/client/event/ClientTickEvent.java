// Stand-in for net.neoforged.neoforge.client.event.ClientTickEvent: posted by Minecraft.tick() before and after the client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static final class Pre extends ClientTickEvent {
    }

    public static final class Post extends ClientTickEvent {
    }
}
