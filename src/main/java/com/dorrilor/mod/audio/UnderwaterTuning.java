/*
 * Holds the gain and high-frequency gain used for water, lava and powder snow, plus a smoothing
 * factor, read from a params.txt file. The file is located once at construction and read
 * immediately; onClientTick then checks its modification time every 20th call and re-reads it when
 * that time differs. Each setting starts at its default, and a missing or unparsable key keeps the
 * value already held. Nothing here is synchronized, so the getters and onClientTick are expected
 * on the same thread.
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

final class UnderwaterTuning {
    /**
     * Calls to onClientTick between modification-time checks.
     */
    private static final int RELOAD_CHECK_INTERVAL_TICKS = 20;

    private static final float DEFAULT_WATER_GAIN = 0.55F;
    private static final float DEFAULT_WATER_GAINHF = 0.10F;
    private static final float DEFAULT_LAVA_GAIN = 0.70F;
    private static final float DEFAULT_LAVA_GAINHF = 0.15F;
    private static final float DEFAULT_POWDER_SNOW_GAIN = 0.45F;
    private static final float DEFAULT_POWDER_SNOW_GAINHF = 0.08F;
    private static final float DEFAULT_SMOOTH = 0.25F;

    private final Path paramsPath;
    private int reloadTickCounter;
    /**
     * Sentinel that no read time matches; the constructor does not record a time, so the first
     * check re-reads the file once, without logging if nothing differs.
     */
    private long lastModifiedMillis = Long.MIN_VALUE;

    private float waterGain = DEFAULT_WATER_GAIN;
    private float waterGainHf = DEFAULT_WATER_GAINHF;
    private float lavaGain = DEFAULT_LAVA_GAIN;
    private float lavaGainHf = DEFAULT_LAVA_GAINHF;
    private float powderSnowGain = DEFAULT_POWDER_SNOW_GAIN;
    private float powderSnowGainHf = DEFAULT_POWDER_SNOW_GAINHF;
    private float smooth = DEFAULT_SMOOTH;

    /**
     * With no file found the path stays null and onClientTick returns at once forever; the
     * defaults are never replaced.
     */
    UnderwaterTuning() {
        this.paramsPath = resolveParamsPath();
        if (this.paramsPath == null) {
            DorrilorMod.LOGGER.info("[Dorrilor/Underwater] params.txt not found, defaults in use.");
            return;
        }
        reloadNow(true);
    }

    float waterGain() {
        return waterGain;
    }

    float waterGainHf() {
        return waterGainHf;
    }

    float lavaGain() {
        return lavaGain;
    }

    float lavaGainHf() {
        return lavaGainHf;
    }

    float powderSnowGain() {
        return powderSnowGain;
    }

    float powderSnowGainHf() {
        return powderSnowGainHf;
    }

    float smooth() {
        return smooth;
    }

    void onClientTick() {
        if (paramsPath == null) {
            return;
        }
        reloadTickCounter++;
        // Example: the check runs on calls 20, 40, 60 and so on.
        if (reloadTickCounter % RELOAD_CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        reloadIfChanged();
    }

    private void reloadIfChanged() {
        try {
            if (!Files.exists(paramsPath)) {
                return;
            }
            long modified = Files.getLastModifiedTime(paramsPath).toMillis();
            if (modified == lastModifiedMillis) {
                return;
            }
            // reloadNow catches its own errors, so the time below is recorded even when that read
            // failed, and the file is only read again after it changes.
            reloadNow(false);
            lastModifiedMillis = modified;
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Underwater] Failed to check params.txt: {}", e.getMessage());
        }
    }

    private void reloadNow(boolean startup) {
        try {
            if (!Files.exists(paramsPath)) {
                return;
            }
            List<String> lines = Files.readAllLines(paramsPath, StandardCharsets.UTF_8);
            Map<String, String> map = parseKeyValues(lines);

            // Each key is clamped to its range and falls back to the value now held. Example:
            // "underwater_gain: 1.7" gives 1.0, and "lava_gain: abc" logs a warning and keeps the
            // current lava gain.
            float newWaterGain = parseFloat(map, "underwater_gain", waterGain, 0.0F, 1.0F);
            float newWaterGainHf = parseFloat(map, "underwater_gainhf", waterGainHf, 0.0F, 1.0F);
            float newLavaGain = parseFloat(map, "lava_gain", lavaGain, 0.0F, 1.0F);
            float newLavaGainHf = parseFloat(map, "lava_gainhf", lavaGainHf, 0.0F, 1.0F);
            float newPowderSnowGain = parseFloat(map, "powder_snow_gain", powderSnowGain, 0.0F, 1.0F);
            float newPowderSnowGainHf = parseFloat(map, "powder_snow_gainhf", powderSnowGainHf, 0.0F, 1.0F);
            // Smoothing has a floor of 0.01 rather than 0, unlike the gains.
            float newSmooth = parseFloat(map, "underwater_smooth", smooth, 0.01F, 1.0F);

            // The 0.0001 tolerance only decides whether to log; the new values are assigned below
            // either way.
            boolean changed = Math.abs(newWaterGain - waterGain) > 0.0001F
                    || Math.abs(newWaterGainHf - waterGainHf) > 0.0001F
                    || Math.abs(newLavaGain - lavaGain) > 0.0001F
                    || Math.abs(newLavaGainHf - lavaGainHf) > 0.0001F
                    || Math.abs(newPowderSnowGain - powderSnowGain) > 0.0001F
                    || Math.abs(newPowderSnowGainHf - powderSnowGainHf) > 0.0001F
                    || Math.abs(newSmooth - smooth) > 0.0001F;

            waterGain = newWaterGain;
            waterGainHf = newWaterGainHf;
            lavaGain = newLavaGain;
            lavaGainHf = newLavaGainHf;
            powderSnowGain = newPowderSnowGain;
            powderSnowGainHf = newPowderSnowGainHf;
            smooth = newSmooth;

            if (changed) {
                DorrilorMod.LOGGER.info(
                        "[Dorrilor/Underwater] {} params: water={}/{} lava={}/{} snow={}/{} smooth={}",
                        startup ? "Loaded" : "Reloaded",
                        waterGain,
                        waterGainHf,
                        lavaGain,
                        lavaGainHf,
                        powderSnowGain,
                        powderSnowGainHf,
                        smooth);
            }
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Underwater] Failed to load params.txt: {}", e.getMessage());
        }
    }

    /**
     * Parses "key: value" lines. Blank lines and lines starting with # are skipped, as are lines
     * whose first colon is the first or last character. Keys are trimmed and lowercased, text
     * after a # in the value is dropped, empty values are skipped, and a later duplicate key
     * replaces an earlier one. Example: "Underwater_Gain: 0.4 # quieter" maps "underwater_gain" to
     * "0.4".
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

    private static float parseFloat(Map<String, String> map, String key, float current, float min, float max) {
        String v = map.get(key);
        if (v == null) {
            return current;
        }
        try {
            // Clamps by taking min against the upper bound, then max against the lower bound.
            return Math.max(min, Math.min(max, Float.parseFloat(v)));
        } catch (NumberFormatException e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Underwater] Invalid float for {}: {}", key, v);
            return current;
        }
    }

    /**
     * Tries the dorrilor.params.path system property first, used only if that file exists;
     * otherwise it falls through to the search. The search walks from the working directory up
     * through at most 8 levels, the directory itself and 7 parents. At each level it checks
     * params.txt inside the named subdirectory before params.txt directly there, and returns null
     * when nothing matches.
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
