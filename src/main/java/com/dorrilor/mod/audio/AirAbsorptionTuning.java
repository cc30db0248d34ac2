/*
 * Keeps three air-absorption settings (high-band and low-band dB per block, plus a reference
 * distance in blocks) that are read from a params.txt file and reread while the client runs. The
 * constructor finds the file once and loads it. After that, every twentieth onClientTick call
 * compares the file's modification time with the last one seen and reloads only when it differs.
 * Parsed values are clamped into fixed ranges, and a key that is missing or unreadable keeps its
 * current value. If no file is found at construction, ticks do nothing and the defaults stay for
 * the life of the instance.
 */
package com.dorrilor.mod.audio;

import com.dorrilor.mod.DorrilorMod;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AirAbsorptionTuning {
    private static final int RELOAD_CHECK_INTERVAL_TICKS = 20;
    private static final float DEFAULT_HF_DB_PER_BLOCK = 0.12f;
    private static final float DEFAULT_LF_DB_PER_BLOCK = 0.01f;
    private static final float DEFAULT_REFERENCE_DISTANCE_BLOCKS = 0.0f;

    private final Path paramsPath;
    private int reloadTickCounter;
    /**
     * Starting at the minimum long means the first timed check never matches a real modification
     * time. The startup load does not record a time, so that first check rereads the file once;
     * unchanged values then produce no log line.
     */
    private long lastModifiedMillis = Long.MIN_VALUE;
    private float hfDbPerBlock = DEFAULT_HF_DB_PER_BLOCK;
    private float lfDbPerBlock = DEFAULT_LF_DB_PER_BLOCK;
    private float referenceDistanceBlocks = DEFAULT_REFERENCE_DISTANCE_BLOCKS;

    AirAbsorptionTuning() {
        // The path is resolved only once. A file created later in another searched location is
        // never picked up, and a null path turns every later tick into a no-op.
        this.paramsPath = resolveParamsPath();
        if (this.paramsPath == null) {
            DorrilorMod.LOGGER.info("[Dorrilor/AirAbsorption] params.txt not found, defaults in use.");
            return;
        }
        this.reloadNow(true);
    }

    float hfDbPerBlock() {
        return this.hfDbPerBlock;
    }

    float lfDbPerBlock() {
        return this.lfDbPerBlock;
    }

    float referenceDistanceBlocks() {
        return this.referenceDistanceBlocks;
    }

    void onClientTick() {
        if (this.paramsPath == null) {
            return;
        }

        this.reloadTickCounter++;
        // With a 20-tick interval, only ticks 20, 40, 60 and so on reach the file system; every
        // other call returns here.
        if (this.reloadTickCounter % RELOAD_CHECK_INTERVAL_TICKS != 0) {
            return;
        }

        this.reloadIfChanged();
    }

    private void reloadIfChanged() {
        try {
            // A file deleted after startup leaves the last loaded values in place rather than
            // going back to the defaults.
            if (!Files.exists(this.paramsPath)) {
                return;
            }

            long modified = Files.getLastModifiedTime(this.paramsPath).toMillis();
            if (modified == this.lastModifiedMillis) {
                return;
            }

            this.reloadNow(false);
            // The time is stored after the reread, so the next check compares against the version
            // just loaded.
            this.lastModifiedMillis = modified;
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/AirAbsorption] Failed to check params.txt: {}", e.getMessage());
        }
    }

    private void reloadNow(boolean startup) {
        try {
            if (!Files.exists(this.paramsPath)) {
                return;
            }

            List<String> lines = Files.readAllLines(this.paramsPath, StandardCharsets.UTF_8);
            Map<String, String> map = parseKeyValues(lines);

            // The current value is passed as the fallback, so an absent or malformed key keeps
            // what was loaded before. Out-of-range numbers are clamped: a high-band value of 3.5
            // becomes 2.0, and a low-band value of 0.8 becomes 0.5.
            float newHf = parseFloat(map, "air_absorption_hf_db_per_block", this.hfDbPerBlock, 0.0f, 2.0f);
            float newLf = parseFloat(map, "air_absorption_lf_db_per_block", this.lfDbPerBlock, 0.0f, 0.5f);
            float newRef = parseFloat(map,
                    "air_absorption_reference_distance_blocks",
                    this.referenceDistanceBlocks,
                    0.0f,
                    64.0f);

            // The 0.0001 tolerance only decides whether to log; the new values are stored below
            // either way.
            boolean changed = Math.abs(newHf - this.hfDbPerBlock) > 0.0001f
                    || Math.abs(newLf - this.lfDbPerBlock) > 0.0001f
                    || Math.abs(newRef - this.referenceDistanceBlocks) > 0.0001f;

            this.hfDbPerBlock = newHf;
            this.lfDbPerBlock = newLf;
            this.referenceDistanceBlocks = newRef;

            if (changed) {
                DorrilorMod.LOGGER.info(
                        "[Dorrilor/AirAbsorption] {} params: hf={} dB/block, lf={} dB/block, ref={} blocks",
                        startup ? "Loaded" : "Reloaded",
                        this.hfDbPerBlock,
                        this.lfDbPerBlock,
                        this.referenceDistanceBlocks);
            }
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/AirAbsorption] Failed to load params.txt: {}", e.getMessage());
        }
    }

    /**
     * Turns "key: value" lines into a map, splitting at the first colon and lowercasing keys with
     * the root locale so any capitalisation in the file matches the lowercase lookups. For
     * example, "  AIR_Absorption_HF_dB_per_block : 0.2 # bright" gives the key
     * "air_absorption_hf_db_per_block" and the value "0.2". A repeated key keeps its last value.
     */
    private static Map<String, String> parseKeyValues(List<String> lines) {
        Map<String, String> map = new HashMap<>();
        for (String line : lines) {
            String raw = line.trim();
            if (raw.isEmpty() || raw.startsWith("#")) {
                continue;
            }

            int idx = raw.indexOf(':');
            // An idx of -1 means there is no colon, and 0 means an empty key. A colon as the last
            // character leaves no value, so the line is skipped.
            if (idx <= 0 || idx >= raw.length() - 1) {
                continue;
            }

            String key = raw.substring(0, idx).trim().toLowerCase(Locale.ROOT);
            String value = raw.substring(idx + 1).trim();
            int inlineComment = value.indexOf('#');
            if (inlineComment >= 0) {
                value = value.substring(0, inlineComment).trim();
            }

            if (!value.isEmpty()) {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Returns current when the key is absent, or when its text is not a float (with a warning).
     * Otherwise it returns the parsed number clamped to min..max, so -1 with a range of 0..2 gives
     * 0.
     */
    private static float parseFloat(Map<String, String> map, String key, float current, float min, float max) {
        String v = map.get(key);
        if (v == null) {
            return current;
        }

        try {
            return Math.max(min, Math.min(max, Float.parseFloat(v)));
        } catch (NumberFormatException e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/AirAbsorption] Invalid float for {}: {}", key, v);
            return current;
        }
    }

    /**
     * Uses the file named by the dorrilor.params.path property if that file exists. Otherwise it
     * walks from the working directory up through at most eight directories, counting the start
     * one. At each level it checks a params.txt inside a fixed sibling folder before a params.txt
     * directly in that directory. Returns null when none exists.
     */
    private static Path resolveParamsPath() {
        String explicit = System.getProperty("dorrilor.params.path");
        if (explicit != null && !explicit.isBlank()) {
            Path p = Paths.get(explicit).toAbsolutePath().normalize();
            if (Files.exists(p)) {
                return p;
            }
        }

        Path cursor = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 8 && cursor != null; i++, cursor = cursor.getParent()) {
            Path sibling = cursor.resolve("SpotifyJukeboxAgent").resolve("params.txt");
            if (Files.exists(sibling)) {
                return sibling;
            }

            Path local = cursor.resolve("params.txt");
            if (Files.exists(local)) {
                return local;
            }
        }

        return null;
    }
}
