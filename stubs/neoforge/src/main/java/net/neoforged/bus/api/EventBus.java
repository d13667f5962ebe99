// Stand-in for NeoForge's event bus implementation. A listener added without its type gets each event
// its parameter type accepts: a lambda's bridge casts the event first, and a cast failing right there
// (no frame of the listener's own body on the stack) means the event is not its type.
package net.neoforged.bus.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    private final List<Consumer<?>> listeners = new CopyOnWriteArrayList<>();
    private final Map<Consumer<?>, Class<?>> types = new ConcurrentHashMap<>();

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
        types.put(listener, type);
        listeners.add(listener);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Event> T post(T event) {
        for (Consumer l : listeners) {
            Class<?> type = types.get(l);
            if (type != null) {
                if (type.isInstance(event)) l.accept(event);
                continue;
            }
            // NeoForge types this listener when it is added; here a failed cast on calling skips
            // it.
            try {
                l.accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] st = e.getStackTrace();
                boolean atEntry = st.length > 0 && st[0].getClassName().equals(EventBus.class.getName());
                if (!atEntry) throw e;
            }
        }
        return event;
    }
}
