package com.dorrilor.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrilor.mod.audio.DecodedAudioFrame;
import com.dorrilor.mod.audio.SpatialAudioPlayer;
import com.dorrilor.stubs.ExampleClient;

import java.util.Random;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_5636;

import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;

/** A jukebox's player plays through OpenAL, and its per-tick acoustics follow the world. */
class AcousticsTest {
    /**
     * Seeded, so every run feeds the same noise and the gain comparisons repeat exactly.
     */
    private final Random noise = new Random(1);

    @Test
    void playsAndItsGainsFollowAWallAndTheListenersMedium() throws Exception {
        // A fresh random player id; this test never calls loadMod and drives the jukebox's player
        // directly.
        ExampleClient host = new ExampleClient(UUID.randomUUID());
        host.openAudio();
        // The listener is 6.5 blocks along z from the jukebox at 0, 64, 0.
        host.moveTo(new class_243(0.5, 64.0, 6.5));
        SpatialAudioPlayer player = new SpatialAudioPlayer(ExampleClient.JUKEBOX);
        player.ensureStarted();

        float[] clear = play(host, player);
        assertTrue(Harness.openAlOutputRms() > 0.005, "OpenAL output is not silent");

        // A 7 by 5 stone wall at z 3 (x -3 to 3, y 63 to 67) lies across the line from the jukebox
        // at z 0 to the listener at z 6.5.
        for (int x = -3; x <= 3; x++) {
            for (int y = 63; y <= 67; y++) {
                host.world.setBlockState(new class_2338(x, y, 3), ExampleClient.STONE.getDefaultState());
            }
        }
        float[] walled = play(host, player);
        // Broadband gain must stay within 0.01, while the high-frequency product must fall below
        // half.
        assertEquals(clear[0], walled[0], 0.01f, "a wall cuts high frequencies, not the broadband gain");
        assertTrue(walled[1] < clear[1] * 0.5f, "high-frequency gain behind stone: " + walled[1] + " vs " + clear[1]);

        // The wall stays up, so the underwater gain is compared with the walled one, not the clear
        // one.
        host.client.field_1773.method_19418().setSubmersion(class_5636.field_27886);
        float[] underwater = play(host, player);
        assertTrue(underwater[0] < walled[0] * 0.7f, "gain under water: " + underwater[0] + " vs " + walled[0]);
    }

    /**
     * Two seconds of ticks with 50 ms of noise fed each tick; returns the gain OpenAL has on the
     * positional source and its high-frequency gain (source gain times the direct filter's GAINHF).
     */
    private float[] play(ExampleClient host, SpatialAudioPlayer player) throws Exception {
        // 40 ticks 50 ms apart make two seconds; 2400 mono samples are 50 ms at 48 kHz.
        for (int i = 0; i < 40; i++) {
            short[] pcm = new short[2400];
            for (int s = 0; s < pcm.length; s++) {
                pcm[s] = (short) (noise.nextGaussian() * 6000);
            }
            player.feed(new DecodedAudioFrame(pcm, 1));
            player.onClientTick(host.client);
            host.tick();
            Thread.sleep(50);
        }
        float gain = -1;
        float gainHf = -1;
        // Ids 1 to 15 are probed; a later match overwrites an earlier one.
        for (int id = 1; id < 16; id++) {
            // Only a source that is not listener-relative counts as the positional one.
            if (AL10.alIsSource(id) && AL10.alGetSourcei(id, AL10.AL_SOURCE_RELATIVE) == AL10.AL_FALSE) {
                gain = AL10.alGetSourcef(id, AL10.AL_GAIN);
            }
            // OpenAL cannot say which filter a source has; the direct one is the low-pass whose
            // broadband gain stays 1, the occlusion send filter's is lower.
            if (EXTEfx.alIsFilter(id) && EXTEfx.alGetFilterf(id, EXTEfx.AL_LOWPASS_GAIN) == 1.0f) {
                gainHf = EXTEfx.alGetFilterf(id, EXTEfx.AL_LOWPASS_GAINHF);
            }
        }
        // -1 means no match was found.
        assertTrue(gain >= 0 && gainHf >= 0, "positional source and its direct filter");
        // The second value falls when either the source gain or the filter's GAINHF falls.
        return new float[]{gain, gain * gainHf};
    }
}
