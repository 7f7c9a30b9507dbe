// Stand-in for NeoForge's ClientTickEvent (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {}

    public static class Pre extends ClientTickEvent {}

    public static class Post extends ClientTickEvent {}
}
