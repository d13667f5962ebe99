// Stand-in for NeoForge's IEventBus: listeners by event type, and posting to them.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A listener for the event type its lambda's parameter names. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    <T extends Event> T post(T event);
}
