// Stand-in for Distant Horizons' event registry: handlers by event type, fired by the LOD renderer.
package com.seibel.distanthorizons.api.methods.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DhApiEventRegister {
    private static final Map<Class<?>, List<Object>> HANDLERS = new ConcurrentHashMap<>();

    public static <T> void on(Class<T> eventType, T handler) {
        HANDLERS.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /** The handlers registered for an event type, in registration order. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> handlers(Class<T> eventType) {
        return (List<T>) HANDLERS.getOrDefault(eventType, List.of());
    }

    private DhApiEventRegister() {
    }
}
