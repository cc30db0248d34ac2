/*
 * Fires the Fabric disconnect event by hand while the jukebox is playing, then checks the
 * shutdown. The relay must get an unlisten and then an unregister, in that order, the agent must
 * get stop_exit, and the jukebox's render state must be gone.
 */
package com.dorrilor.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorrilor.stubs.Agent;
import com.dorrilor.stubs.ExampleClient;
import com.dorrilor.stubs.Relay;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

import org.junit.jupiter.api.Test;

/** Leaving the game. */
class SessionEndTest {
    @Test
    void disconnectUnlistensUnregistersStopsTheAgentAndThePlayers() throws Exception {
        Relay relay = Harness.startRelay();
        Agent agent = Harness.startAgent(30);
        ExampleClient host = Harness.startMod();
        Harness.frames(host, 10);
        host.rightClick(host.world, ExampleClient.JUKEBOX);
        // Two listens, the click's and the proximity one, must be seen before disconnecting;
        // clearing the list afterwards leaves only the disconnect's messages for the order check.
        Harness.until(host, () -> DorrilorMod.getRenderState(ExampleClient.JUKEBOX) != null
                && Harness.count(relay.received, "listen") >= 2, "playing and the proximity listen");
        relay.received.clear();

        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, host.client);

        Harness.await(host, relay.received, "unregister_jukebox");
        assertEquals(List.of("unlisten", "unregister_jukebox"),
                relay.received.stream().map(m -> m.get("action").getAsString()).toList());
        Harness.await(host, agent.received, "stop_exit");
        assertNull(DorrilorMod.getRenderState(ExampleClient.JUKEBOX), "the jukebox's player is stopped");
    }
}
