// Stand-in for Fabric API's ClientTickEvents: fired at the start and end of every client tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = Event.createArrayBacked(StartTick.class, ls -> client -> {
        for (StartTick l : ls) l.onStartTick(client);
    });
    public static final Event<EndTick> END_CLIENT_TICK = Event.createArrayBacked(EndTick.class, ls -> client -> {
        for (EndTick l : ls) l.onEndTick(client);
    });

    private ClientTickEvents() {}

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(Minecraft client);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
