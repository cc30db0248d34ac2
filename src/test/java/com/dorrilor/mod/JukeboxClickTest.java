/*
 * Drives a right-click on the jukebox at 0, 64, 0 in the example host and checks what the mod
 * returns and sends. The relay, an agent with a 30-second tone and the mod are started once and
 * shared by both tests. So the server-click test counts messages before and after its click rather
 * than expecting empty lists, and it sleeps so that any late message is counted.
 */
package com.dorrilor.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrilor.stubs.Agent;
import com.dorrilor.stubs.ExampleClient;
import com.dorrilor.stubs.Relay;
import com.google.gson.JsonObject;

import net.minecraft.class_1269;
import net.minecraft.class_1937;
import net.minecraft.class_2246;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A right-click on a jukebox, through the mixin's handler. */
class JukeboxClickTest {
    private static Relay relay;
    private static Agent agent;
    private static ExampleClient host;

    @BeforeAll
    static void start() throws Exception {
        relay = Harness.startRelay();
        agent = Harness.startAgent(30);
        host = Harness.startMod();
        Harness.until(host, () -> relay.getConnections().size() == 1 && agent.getConnections().size() == 1, "connections");
    }

    @Test
    void clientClickRegistersListensStartsTheAgentAndCancelsVanilla() throws Exception {
        // field_5812 is what the handler returns for a click on the client world, unlike the
        // field_5811 a server world gets below; the three messages then arrive as the loop runs.
        assertEquals(class_1269.field_5812, host.rightClick(host.world, ExampleClient.JUKEBOX));

        JsonObject register = Harness.await(host, relay.received, "register_jukebox");
        assertEquals(Harness.PLAYER.toString(), register.get("player_id").getAsString());
        assertEquals(0, register.get("x").getAsInt());
        assertEquals(64, register.get("y").getAsInt());
        assertEquals(0, register.get("z").getAsInt());
        assertEquals("minecraft:overworld", register.get("dimension").getAsString());
        assertEquals(Harness.PLAYER.toString(), Harness.await(host, relay.received, "listen").get("target").getAsString());
        assertEquals(Harness.PLAYER.toString(), Harness.await(host, agent.received, "start").get("player_uuid").getAsString());
    }

    @Test
    void serverClickFallsThroughToVanilla() throws Exception {
        // A world built with false acts as the server side here, while RegistrationTest builds its
        // client-side nether world with true; the new world is empty, so the jukebox is placed
        // first.
        class_1937 serverWorld = new class_1937(false, "minecraft:overworld");
        serverWorld.setBlockState(ExampleClient.JUKEBOX, class_2246.field_10223.getDefaultState());
        int registers = Harness.count(relay.received, "register_jukebox");
        int listens = Harness.count(relay.received, "listen");
        int starts = Harness.count(agent.received, "start");

        assertEquals(class_1269.field_5811, host.rightClick(serverWorld, ExampleClient.JUKEBOX));
        Thread.sleep(500);
        assertEquals(registers, Harness.count(relay.received, "register_jukebox"));
        assertEquals(listens, Harness.count(relay.received, "listen"));
        assertEquals(starts, Harness.count(agent.received, "start"));
    }
}
