/*
 * Registrations from other players come through a second relay client. The mod must listen to the
 * nearest one that is in its own dimension and within the radius. Once the player moves out of
 * range, it must unlisten without choosing another target.
 */
package com.dorrilor.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrilor.stubs.ExampleClient;
import com.dorrilor.stubs.Relay;

import java.util.UUID;

import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

/** Listening to the nearest jukebox another player registered at the relay. */
class RemoteJukeboxTest {
    @Test
    void listensToTheNearestInRangeJukeboxOfThisDimensionAndUnlistensOutOfRange() throws Exception {
        Relay relay = Harness.startRelay();
        ExampleClient host = Harness.startMod();
        Harness.until(host, () -> relay.getConnections().size() == 1, "the mod's connection");
        UUID near = UUID.randomUUID();
        // Nearer than the expected target, but not in this dimension or not in the 64-block radius.
        otherPlayer(near, 12, 64, 0, "minecraft:overworld");
        otherPlayer(UUID.randomUUID(), 2, 64, 2, "minecraft:the_nether");
        otherPlayer(UUID.randomUUID(), 90, 64, 0, "minecraft:overworld");

        assertEquals(near.toString(), Harness.await(host, relay.received, "listen").get("target").getAsString());
        assertEquals(0, Harness.count(relay.received, "unlisten"));

        // At x 200.5 the jukebox at x 12 is about 188 blocks away, outside the 64-block radius, so
        // the listen is dropped; a listen count still at one shows no other target replaced it.
        host.moveTo(new class_243(200.5, 64.0, 0.5));
        assertEquals(Harness.PLAYER.toString(), Harness.await(host, relay.received, "unlisten").get("player_id").getAsString());
        assertEquals(1, Harness.count(relay.received, "listen"));
    }

    private static void otherPlayer(UUID stream, int x, int y, int z, String dimension) throws Exception {
        Harness.relayClient().send(String.format(
                "{\"action\":\"register_jukebox\",\"player_id\":\"%s\",\"x\":%d,\"y\":%d,\"z\":%d,\"dimension\":\"%s\"}",
                stream, x, y, z, dimension));
    }
}
