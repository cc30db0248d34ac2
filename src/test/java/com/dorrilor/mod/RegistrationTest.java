/*
 * Checks when the mod tells the relay to drop its jukebox registration. One relay and one mod are
 * shared by all tests. Before each test the player is made alive, the client is put back in the
 * overworld, the jukebox is placed and clicked, and the received list is cleared once the register
 * arrives. Each test therefore sees only what its own change causes.
 */
package com.dorrilor.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrilor.stubs.ExampleClient;
import com.dorrilor.stubs.Relay;

import net.minecraft.class_1937;
import net.minecraft.class_2246;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The registration at the relay follows the jukebox block, the dimension and the relay's stop. */
class RegistrationTest {
    private static Relay relay;
    private static ExampleClient host;

    @BeforeAll
    static void start() throws Exception {
        relay = Harness.startRelay();
        host = Harness.startMod();
        Harness.until(host, () -> relay.getConnections().size() == 1, "the mod's connection");
    }

    /** A living player in the overworld clicks the jukebox, and the relay has the registration. */
    @BeforeEach
    void registered() throws Exception {
        host.player.setAlive(true);
        host.client.field_1687 = host.world;
        host.world.setBlockState(ExampleClient.JUKEBOX, class_2246.field_10223.getDefaultState());
        int registers = Harness.count(relay.received, "register_jukebox");
        host.rightClick(host.world, ExampleClient.JUKEBOX);
        // The count is compared with the total before the click, so a register left over from an
        // earlier test cannot end the wait.
        Harness.until(host, () -> Harness.count(relay.received, "register_jukebox") > registers, "register_jukebox");
        relay.received.clear();
    }

    @Test
    void removingTheJukeboxUnregisters() throws Exception {
        host.world.setBlockState(ExampleClient.JUKEBOX, class_2246.field_10124.getDefaultState());
        Harness.await(host, relay.received, "unregister_jukebox");
    }

    @Test
    void changingDimensionUnregisters() throws Exception {
        // The nether has a jukebox at the same spot, so the unregister can only come from the
        // change of dimension.
        class_1937 nether = new class_1937(true, "minecraft:the_nether");
        nether.setBlockState(ExampleClient.JUKEBOX, class_2246.field_10223.getDefaultState());
        host.client.field_1687 = nether;
        Harness.await(host, relay.received, "unregister_jukebox");
    }

    @Test
    void deathGraceKeepsTheRegistrationWhileTheBlockIsGone() throws Exception {
        // The player dies before the block goes away; across ten dead frames and thirty frames
        // after revival, no unregister may be sent.
        host.player.setAlive(false);
        Harness.frames(host, 2);
        host.world.setBlockState(ExampleClient.JUKEBOX, class_2246.field_10124.getDefaultState());
        Harness.frames(host, 10);
        host.player.setAlive(true);
        Harness.frames(host, 30);
        assertEquals(0, Harness.count(relay.received, "unregister_jukebox"));
    }

    @Test
    void relayStopUnregisters() throws Exception {
        // What the agent's link sends the relay at the end of the file.
        Harness.relayClient().send("{\"action\":\"stop\",\"stream_uuid\":\"" + Harness.PLAYER + "\"}");
        assertEquals(Harness.PLAYER.toString(),
                Harness.await(host, relay.received, "unregister_jukebox").get("player_id").getAsString());
    }
}
