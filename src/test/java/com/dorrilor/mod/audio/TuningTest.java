/*
 * Writes a temporary params.txt, points dorrilor.params.path at it, and checks how the tuning
 * classes read the file. The shared listen, visualizer and materials instances are created in the
 * static block, so they load the first file. Later tests rewrite the file and build new
 * ReverbTuning and ObstructionTuning objects, which read whatever the file holds at that time.
 * ListenTuning reloads only when its tick check finds a new modification time.
 */
package com.dorrilor.mod.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;

/** The params.txt keys, their aliases and ranges, and the reload when the file changes. */
class TuningTest {
    private static final Path PARAMS;

    static {
        try {
            PARAMS = Files.createTempFile("params", ".txt");
            // Here listen_radius_blocks cannot be parsed, yet it still wins over 100, so the
            // radius stays 64; a block count of 40 becomes 16, and the sensitivity "loud" keeps
            // 2.0.
            write("""
                    # the first alias present wins, even when its value does not parse
                    listen_radius_blocks: wide
                    listen_radius: 100
                    visualizer_block_count: 40
                    visualizer_sensitivity: loud
                    material_stone_transmission_db: 50
                    material_wool_absorption: 3
                    material_glass_hfdamp: clear
                    """, 1_000_000L);
            // The path is set after the file exists and before the first getInstance, because the
            // shared instances read the file only once.
            System.setProperty("dorrilor.params.path", PARAMS.toString());
            // The shared instances read the file once, when first used.
            ListenTuning.getInstance();
            VisualizerTuning.getInstance();
            MaterialsTuning.getInstance();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Each write sets its own modification time, because reloading depends on the time, not on the
     * file's contents.
     */
    private static void write(String text, long modifiedMillis) throws Exception {
        Files.writeString(PARAMS, text);
        Files.setLastModifiedTime(PARAMS, FileTime.fromMillis(modifiedMillis));
    }

    private static void ticks(ListenTuning tuning, int count) {
        for (int i = 0; i < count; i++) {
            tuning.onClientTick();
        }
    }

    @Test
    void aliasesAreTriedInOrder() throws Exception {
        write("""
                reverb: perhaps
                reverb_enabled: off
                reverb_enable: on
                obstruction_volume_attenuation_mix: 0.3
                obstruction_volume_mix: 0.7
                """, 2_000_000L);
        // "perhaps" is not an on/off word, so the next alias, reverb_enabled: off, is used and
        // reverb_enable is never read.
        assertFalse(new ReverbTuning().enabled(), "an unrecognised word moves on to the next alias");
        assertEquals(0.7f, new ObstructionTuning().volumeAttenuationMix(), "the short key overrides the long one");
    }

    @Test
    void valuesAreClampedAndInvalidValuesKeepTheCurrentOne() throws Exception {
        assertEquals(16, VisualizerTuning.getInstance().blockCount());
        assertEquals(2.0f, VisualizerTuning.getInstance().sensitivity());

        write("""
                reverb_scan_max_distance: 40
                reverb_decay_min_seconds: 5
                reverb_decay_max_seconds: 2
                reverb_scan_ray_count: 26
                reverb_scan_interval_ticks: 1
                obstruction_clear_gain: 1.5
                obstruction_max_samples: 5.0
                nearfield_start_blocks: 20
                nearfield_end_blocks: 10
                """, 3_000_000L);
        ReverbTuning reverb = new ReverbTuning();
        // 40 is lowered to 32 and a clear gain of 1.5 to 1.0, while 5.0 is not taken as a sample
        // count, so 40 stays.
        assertEquals(32f, reverb.scanMaxDistanceBlocks());
        assertEquals(2f, reverb.decayMinSeconds(), "min and max swap when they cross");
        assertEquals(5f, reverb.decayMaxSeconds());
        assertEquals(5, reverb.scanIntervalTicks(), "26 rays scan at most every 5 ticks");
        ObstructionTuning obstruction = new ObstructionTuning();
        assertEquals(1.0f, obstruction.clearGain());
        assertEquals(40, obstruction.maxSamples());
        write("reverb_scan_ray_count: 7\n", 4_000_000L);
        // A fresh object reading only this line gets 18, not the nearer 6, so a count that is not
        // allowed keeps the starting value.
        assertEquals(18, new ReverbTuning().scanRayCount(), "only 6, 18 or 26 rays");
    }

    @Test
    void theFileIsReloadedWhenItsTimeChanges() throws Exception {
        ListenTuning tuning = ListenTuning.getInstance();
        assertEquals(64f, tuning.listenRadiusBlocks(), "an unparsable first alias keeps the default");
        // Twenty ticks put the next check on a known tick: after the rewrite, 19 ticks still show
        // 64 and the twentieth reloads, where the first alias's 2 is raised to 8.
        ticks(tuning, 20);
        write("listen_radius_blocks: 2\nlisten_radius: 100\n", 5_000_000L);
        ticks(tuning, 19);
        assertEquals(64f, tuning.listenRadiusBlocks(), "checked every 20 ticks");
        ticks(tuning, 1);
        assertEquals(8f, tuning.listenRadiusBlocks(), "clamped to 8");

        // The time is the same 5,000,000 as before, so the new content is ignored; after the time
        // moves to 6,000,000, the next check loads 100, whose square is 10,000.
        write("listen_radius: 100\n", 5_000_000L);
        ticks(tuning, 20);
        assertEquals(8f, tuning.listenRadiusBlocks(), "same time, no reload");
        Files.setLastModifiedTime(PARAMS, FileTime.fromMillis(6_000_000L));
        ticks(tuning, 20);
        assertEquals(100f, tuning.listenRadiusBlocks());
        assertEquals(10_000.0, tuning.listenRadiusSq());
    }

    @Test
    void materialOverridesReachTheClassification() {
        assertEquals(50f, MaterialClassification.STONE.transmissionDb());
        assertEquals(32f, MaterialClassification.STONE.transmissionHfDb(), "keys not given keep the default");
        assertEquals(1.0f, MaterialClassification.WOOL.absorption(), "clamped to 1");
        assertTrue(MaterialClassification.WOOL.isAbsorbent());
        assertEquals(0.4f, MaterialClassification.GLASS.hfDamp(), "an invalid value keeps the default");
    }
}
