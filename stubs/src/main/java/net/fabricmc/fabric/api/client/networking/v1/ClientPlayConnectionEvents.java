package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** Stand-in for Fabric API's play connection events. */
public final class ClientPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = new Event<>(listeners -> (handler, client) -> {
        for (Disconnect listener : listeners) {
            listener.onPlayDisconnect(handler, client);
        }
    });

    private ClientPlayConnectionEvents() {
    }

    /** The handler is the game's network handler, which the mod does not use. */
    @FunctionalInterface
    public interface Disconnect {
        /**
         * The handler is typed as Object in this stub, whereas in Fabric API it is the client play
         * network handler.
         */
        void onPlayDisconnect(Object handler, class_310 client);
    }
}
