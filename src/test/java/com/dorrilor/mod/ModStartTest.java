package com.dorrilor.mod;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorrilor.stubs.Agent;
import com.dorrilor.stubs.ExampleClient;
import com.dorrilor.stubs.Relay;

import java.net.BindException;
import java.net.DatagramSocket;

import net.minecraft.class_2591;
import net.minecraft.class_5616;

import org.junit.jupiter.api.Test;

/** The host loads the mod through its client entrypoint. */
class ModStartTest {
    @Test
    void startConnectsRelayAndAgentAndRegistersTheRenderer() throws Exception {
        Relay relay = Harness.startRelay();
        Agent agent = Harness.startAgent(1);
        ExampleClient host = Harness.startMod();

        Harness.until(host, () -> relay.getConnections().size() == 1 && agent.getConnections().size() == 1,
                "the relay and the agent to see the mod");
        assertNotNull(class_5616.get(class_2591.field_11907), "renderer for the jukebox type");
        // Binding a new socket to the same port must throw BindException; if the bind succeeded,
        // the socket is closed at once.
        assertThrows(BindException.class, () -> new DatagramSocket(DorrilorMod.UDP_PORT).close(),
                "the UDP receiver holds its port");
    }
}
