/*
 * Clicks the jukebox, waits for the agent's metadata, then compares what the renderer draws there
 * with what it draws three blocks away. updateMetadata is then called directly to show how a
 * missing title, a missing artist, or blank and null fields change the label while the bar count
 * stays the same.
 */
package com.dorrilor.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dorrilor.stubs.ExampleClient;

import java.util.List;

import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

/** The label and spectrum bars over the jukebox that is playing. */
class NowPlayingLabelTest {
    @Test
    void labelAndBarsFollowTheMetadataOverTheActiveJukeboxOnly() throws Exception {
        Harness.startRelay();
        Harness.startAgent(30);
        ExampleClient host = Harness.startMod();
        Harness.frames(host, 10);
        host.rightClick(host.world, ExampleClient.JUKEBOX);
        // The wait needs both conditions, drawn text and the agent's artist in the render state,
        // so the asserts below see the agent's title and artist.
        Harness.until(host, () -> !host.render(ExampleClient.JUKEBOX).text().isEmpty()
                && DorrilorMod.getRenderState(ExampleClient.JUKEBOX).artist().equals("Harbour"), "the agent's metadata");

        assertEquals(new ExampleClient.Drawn(List.of("[Harbour] - Tide"), 5), host.render(ExampleClient.JUKEBOX),
                "label and the default five bars");
        assertEquals(new ExampleClient.Drawn(List.of(), 0), host.render(new class_2338(3, 64, 0)), "not the active jukebox");

        DorrilorMod.updateMetadata("Tide", "", "playing");
        assertEquals(List.of("Tide"), host.render(ExampleClient.JUKEBOX).text());
        DorrilorMod.updateMetadata("", "Harbour", "playing");
        assertEquals(List.of("Harbour"), host.render(ExampleClient.JUKEBOX).text());
        // With a blank title, a null artist and an empty status, the label falls back to one line
        // of non-blank text, and five bars are still drawn.
        DorrilorMod.updateMetadata(" ", null, "");
        ExampleClient.Drawn fallback = host.render(ExampleClient.JUKEBOX);
        assertEquals(1, fallback.text().size());
        assertFalse(fallback.text().get(0).isBlank(), "the fallback text");
        assertEquals(5, fallback.quads());
    }
}
