/*
 * Holds the Doppler factor and velocity smoothing value in one shared instance, loaded from
 * params.txt on first use and refreshed while the client runs. getInstance returns the single
 * instance built during class initialisation, and its constructor locates the file and does the
 * first load. On every twentieth onClientTick call, the file's modification time is compared with
 * the last one seen, and the file is reread on any difference. Values outside their ranges are
 * clamped, and missing or malformed keys leave the current value unchanged.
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

final class DopplerTuning {
    private static final int RELOAD_CHECK_INTERVAL_TICKS = 20;
    /**
     * Built during class initialisation, so the file search and first load happen on first access
     * to this class. The float defaults are compile-time constants, so they are already set when
     * this constructor runs even though they are declared below.
     */
    private static final DopplerTuning INSTANCE = new DopplerTuning();
    private static final float DEFAULT_FACTOR = 0.2f;
    private static final float DEFAULT_SMOOTH = 0.2f;

    private final Path paramsPath;
    private int reloadTickCounter;
    /**
     * The minimum long cannot equal a real timestamp, so the first timed check rereads the file
     * once even though startup already read it. Identical values then produce no log line.
     */
    private long lastModifiedMillis = Long.MIN_VALUE;
    private float factor = DEFAULT_FACTOR;
    private float smooth = DEFAULT_SMOOTH;

    private DopplerTuning() {
        this.paramsPath = resolveParamsPath();
        // Without a file, onClientTick always returns at once, and factor and smooth both stay at
        // 0.2.
        if (this.paramsPath == null) {
            DorrilorMod.LOGGER.info("[Dorrilor/Doppler] params.txt not found, defaults in use.");
            return;
        }
        this.reloadNow(true);
    }

    static DopplerTuning getInstance() {
        return INSTANCE;
    }

    float factor() {
        return this.factor;
    }

    float smooth() {
        return this.smooth;
    }

    void onClientTick() {
        if (this.paramsPath == null) {
            return;
        }

        this.reloadTickCounter++;
        if (this.reloadTickCounter % RELOAD_CHECK_INTERVAL_TICKS != 0) {
            return;
        }

        this.reloadIfChanged();
    }

    private void reloadIfChanged() {
        try {
            if (!Files.exists(this.paramsPath)) {
                return;
            }

            long modified = Files.getLastModifiedTime(this.paramsPath).toMillis();
            // Only a different millisecond timestamp triggers a reread.
            if (modified == this.lastModifiedMillis) {
                return;
            }

            this.reloadNow(false);
            this.lastModifiedMillis = modified;
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Doppler] Failed to check params.txt: {}", e.getMessage());
        }
    }

    private void reloadNow(boolean startup) {
        try {
            if (!Files.exists(this.paramsPath)) {
                return;
            }

            List<String> lines = Files.readAllLines(this.paramsPath, StandardCharsets.UTF_8);
            Map<String, String> map = parseKeyValues(lines);
            // doppler_factor is clamped to 0..1 and doppler_velocity_smooth to 0.01..1. So a
            // smooth of 0 becomes 0.01, and a factor of 1.7 becomes 1.0.
            float newFactor = parseFloat(map, "doppler_factor", this.factor, 0.0f, 1.0f);
            float newSmooth = parseFloat(map, "doppler_velocity_smooth", this.smooth, 0.01f, 1.0f);
            // Both values are stored whether or not this is true; it only controls the log line.
            boolean changed = Math.abs(newFactor - this.factor) > 0.0001f || Math.abs(newSmooth - this.smooth) > 0.0001f;

            this.factor = newFactor;
            this.smooth = newSmooth;

            if (changed) {
                DorrilorMod.LOGGER.info(
                        "[Dorrilor/Doppler] {} params: factor={} smooth={}",
                        startup ? "Loaded" : "Reloaded",
                        this.factor,
                        this.smooth);
            }
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Doppler] Failed to load params.txt: {}", e.getMessage());
        }
    }

    /**
     * Returns current for an absent key, or for text that is not a float, with a warning naming
     * the key and the text. Otherwise the number is clamped, so -0.3 with a range of 0..1 gives 0.
     */
    private static float parseFloat(Map<String, String> map, String key, float current, float min, float max) {
        String v = map.get(key);
        if (v == null) {
            return current;
        }
        try {
            float parsed = Float.parseFloat(v);
            return Math.max(min, Math.min(max, parsed));
        } catch (NumberFormatException nfe) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Doppler] Invalid float for {}: {}", key, v);
            return current;
        }
    }

    /**
     * Trims each line, drops blank and '#'-led lines, and splits the rest at the first colon. Keys
     * are lowercased with the root locale. A '#' inside the value starts a comment, so
     * "doppler_factor: 0.35 # softer" gives "0.35", and a value left empty drops the line.
     */
    private static Map<String, String> parseKeyValues(List<String> lines) {
        Map<String, String> map = new HashMap<>();
        for (String line : lines) {
            String raw = line.trim();
            if (raw.isEmpty() || raw.startsWith("#")) {
                continue;
            }

            int idx = raw.indexOf(':');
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
     * Lookup order: first an existing file named by the dorrilor.params.path property. Then, from
     * the working directory up through its parents for at most eight levels, a params.txt inside a
     * fixed sibling folder, followed by a params.txt directly in that directory. Returns null when
     * nothing exists.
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
            Path siblingAgent = cursor.resolve("SpotifyJukeboxAgent").resolve("params.txt");
            if (Files.exists(siblingAgent)) {
                return siblingAgent;
            }

            Path local = cursor.resolve("params.txt");
            if (Files.exists(local)) {
                return local;
            }
        }

        return null;
    }
}
