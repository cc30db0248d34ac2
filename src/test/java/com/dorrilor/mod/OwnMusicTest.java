/*
 * Follows a click all the way to sound: the agent streams, the relay forwards, the mod decodes and
 * plays through OpenAL. A visualizer level above 0.1 is taken as proof that decoded frames reached
 * the jukebox. Twenty more frames then give OpenAL time to write output before its RMS is
 * measured.
 */
package com.dorrilor.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrilor.stubs.ExampleClient;

import org.junit.jupiter.api.Test;

/** The agent's stream comes back through the relay and plays at the clicked jukebox. */
class OwnMusicTest {
    @Test
    void clickedJukeboxPlaysTheAgentsStreamThroughOpenAl() throws Exception {
        Harness.startRelay();
        Harness.startAgent(30);
        ExampleClient host = Harness.startMod();
        Harness.frames(host, 10);

        host.rightClick(host.world, ExampleClient.JUKEBOX);
        Harness.until(host, () -> {
            DorrilorMod.JukeboxRenderState state = DorrilorMod.getRenderState(ExampleClient.JUKEBOX);
            return state != null && state.visualizerLevel() > 0.1f;
        }, "decoded frames at the clicked jukebox");
        Harness.frames(host, 20);
        assertTrue(Harness.openAlOutputRms() > 0.01, "OpenAL output is not silent");
    }
}
