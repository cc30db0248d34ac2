package com.dorrilor.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrilor.stubs.Agent;
import com.dorrilor.stubs.ExampleClient;
import com.dorrilor.stubs.Relay;

import java.util.List;

import net.minecraft.class_2246;

import org.junit.jupiter.api.Test;

/** Reconnecting the relay and agent links, and the register and start a click queues while they are down. */
class ReconnectTest {
    private ExampleClient host;

    @Test
    void queuedRegistrationsReachTheRelayInOrderAndTheCurrentOneIsRefreshed() throws Exception {
        // The mod starts before the relay and agent exist, so the click's register and start must
        // be queued.
        host = Harness.startMod();
        host.rightClick(host.world, ExampleClient.JUKEBOX);
        Relay relay = Harness.startRelay();
        Agent agent = Harness.startAgent(30);
        // Exactly one register before the first listen: the queued one and the reconnect refresh
        // are not both sent.
        assertEquals(List.of("register_jukebox"), actionsAfterReconnect(relay), "the click's queued register");
        assertEquals(Harness.PLAYER.toString(), Harness.await(host, agent.received, "start").get("player_uuid").getAsString(),
                "the click's queued agent start");

        // Offline, the jukebox is broken (unregister queued), then placed and clicked again (register queued).
        relay = restartRelay(relay, () -> {
            host.world.setBlockState(ExampleClient.JUKEBOX, class_2246.field_10124.getDefaultState());
            host.frame();
            host.world.setBlockState(ExampleClient.JUKEBOX, class_2246.field_10223.getDefaultState());
            host.rightClick(host.world, ExampleClient.JUKEBOX);
        });
        // Queued messages reach the relay in the order they were made.
        assertEquals(List.of("unregister_jukebox", "register_jukebox"), actionsAfterReconnect(relay));

        // Nothing queued: the relay may have lost the registration, so it is sent again.
        relay = restartRelay(relay, () -> {
        });
        assertEquals(List.of("register_jukebox"), actionsAfterReconnect(relay));
    }

    /**
     * Lets the offline step throw checked exceptions, which Runnable cannot.
     */
    private interface Offline {
        void run() throws Exception;
    }

    private Relay restartRelay(Relay relay, Offline offline) throws Exception {
        relay.shutdown();
        // Waiting for the mod to see the close ensures the offline steps happen while its link is
        // down.
        Harness.until(host, () -> !DorrilorMod.getWsClient().isOpen(), "the mod to see the relay close");
        offline.run();
        // A new relay has an empty received list, so earlier messages are not counted.
        return Harness.startRelay();
    }

    /** The registrations the mod sent the relay when it reconnected, before any listen; the agent's metadata aside. */
    private List<String> actionsAfterReconnect(Relay relay) throws Exception {
        // Later messages may still be arriving; takeWhile stops at the first listen.
        Harness.await(host, relay.received, "register_jukebox");
        synchronized (relay.received) {
            return relay.received.stream().map(m -> m.get("action").getAsString())
                    .takeWhile(action -> !action.equals("listen")).filter(action -> !action.equals("metadata")).toList();
        }
    }
}
