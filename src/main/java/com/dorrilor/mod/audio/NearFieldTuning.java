/*
 * Holds near-field distance tuning read from a params.txt file and turns a listener distance into
 * a 0..1 stereo mix weight. A single instance is built when the class is first used; its
 * constructor locates the file once and loads it, and onClientTick then polls the file's
 * modification time on every twentieth call and re-reads it when that time differs. Parsed values
 * are clamped to fixed ranges. A key missing from the file keeps its current value rather than its
 * default, so deleting a line does not restore the default.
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

final class NearFieldTuning {
    private static final int RELOAD_CHECK_INTERVAL_TICKS = 20;
    private static final NearFieldTuning INSTANCE = new NearFieldTuning();

    private static final float DEFAULT_START_BLOCKS = 0.5f;
    private static final float DEFAULT_END_BLOCKS = 6.0f;
    private static final String DEFAULT_CURVE = "scurve";
    private static final float DEFAULT_MAX_GAIN = 1.0f;

    private final Path paramsPath;
    private int reloadTickCounter;
    /**
     * Long.MIN_VALUE matches no real timestamp; the startup load does not record the time, so the
     * first timed check reads the file once more, and because the values are unchanged nothing is
     * logged.
     */
    private long lastModifiedMillis = Long.MIN_VALUE;

    private float startBlocks = DEFAULT_START_BLOCKS;
    private float endBlocks = DEFAULT_END_BLOCKS;
    private String curve = DEFAULT_CURVE;
    private float maxGain = DEFAULT_MAX_GAIN;

    private NearFieldTuning() {
        paramsPath = resolveParamsPath();
        // With no file found, paramsPath stays null for the life of the instance and onClientTick
        // never searches again, even if a file appears later.
        if (paramsPath == null) {
            DorrilorMod.LOGGER.info("[Dorrilor/NearField] params.txt not found, defaults in use.");
            return;
        }
        reloadNow(true);
    }

    static NearFieldTuning getInstance() {
        return INSTANCE;
    }

    float startBlocks() {
        return startBlocks;
    }

    float endBlocks() {
        return endBlocks;
    }

    float maxGain() {
        return maxGain;
    }

    void onClientTick() {
        if (paramsPath == null) {
            return;
        }
        reloadTickCounter++;
        if (reloadTickCounter % RELOAD_CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        reloadIfChanged();
    }

    float stereoMixForDistance(float distanceBlocks) {
        float start = startBlocks;
        // Forces end at least 0.01 above start so the division below can't be by zero; reloadNow
        // already keeps end 0.1 above start.
        float end = Math.max(start + 0.01f, endBlocks);
        if (distanceBlocks <= start) {
            return 1.0f;
        }
        if (distanceBlocks >= end) {
            return 0.0f;
        }

        // t is the position between start and end, and u flips it so that nearer means larger.
        // With the defaults 0.5 and 6.0 and a distance of 3.25, t = 2.75 / 5.5 = 0.5 and u = 0.5;
        // linear gives 0.5, scurve gives 0.25 * (3 - 1) = 0.5, and log gives ln 5.5 / ln 10, about
        // 0.74, so log keeps more stereo mix mid-range.
        float t = (distanceBlocks - start) / (end - start);
        float u = 1.0f - clamp01(t);
        float f;
        switch (curve) {
            case "linear":
                f = u;
                break;
            case "log":
                f = (float) (Math.log1p(9.0 * u) / Math.log1p(9.0));
                break;
            case "scurve":
            // Smoothstep 3u² - 2u³, flat at both ends; parseCurve only stores the three known
            // names, so default is reached just by scurve.
            default: {
                float s = u * u * (3.0f - 2.0f * u);
                f = clamp01(s);
                break;
            }
        }
        return f;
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
            reloadNow(false);
            // reloadNow catches its own errors, so the timestamp is stored even when the read
            // fails, and the file is not read again until it changes.
            lastModifiedMillis = modified;
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/NearField] Failed to check params.txt: {}", e.getMessage());
        }
    }

    private void reloadNow(boolean startup) {
        try {
            if (!Files.exists(paramsPath)) {
                return;
            }
            List<String> lines = Files.readAllLines(paramsPath, StandardCharsets.UTF_8);
            Map<String, String> map = parseKeyValues(lines);

            float newStart = parseFloat(map, "nearfield_start_blocks", startBlocks, 0.0f, 32.0f);
            float newEnd = parseFloat(map, "nearfield_end_blocks", endBlocks, 0.1f, 128.0f);
            float newMaxGain = parseFloat(map, "nearfield_max_gain", maxGain, 0.0f, 2.0f);
            // Falls back to the current curve when the key is absent; an unknown name becomes
            // scurve.
            String newCurve = parseCurve(map.getOrDefault("nearfield_curve", curve));

            // Clamping alone can leave end at or below start, e.g. start 10 and end 4; end is then
            // pushed to 10.1.
            if (newEnd <= newStart) {
                newEnd = newStart + 0.1f;
            }

            boolean changed = Math.abs(newStart - startBlocks) > 0.0001f
                    || Math.abs(newEnd - endBlocks) > 0.0001f
                    || Math.abs(newMaxGain - maxGain) > 0.0001f
                    || !newCurve.equals(curve);

            // All four fields are assigned only after every value has parsed, so an exception
            // while reading leaves the previous set intact.
            startBlocks = newStart;
            endBlocks = newEnd;
            maxGain = newMaxGain;
            curve = newCurve;

            if (changed) {
                DorrilorMod.LOGGER.info("[Dorrilor/NearField] {} params: start={} end={} curve={} maxGain={}",
                        startup ? "Loaded" : "Reloaded",
                        startBlocks, endBlocks, curve, maxGain);
            }
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/NearField] Failed to load params.txt: {}", e.getMessage());
        }
    }

    private static String parseCurve(String value) {
        String normalized = value == null ? DEFAULT_CURVE : value.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("linear") || normalized.equals("log") || normalized.equals("scurve")) {
            return normalized;
        }
        return DEFAULT_CURVE;
    }

    private static float parseFloat(Map<String, String> map, String key, float current, float min, float max) {
        String v = map.get(key);
        if (v == null) return current;
        try {
            // Out-of-range numbers are clamped, not rejected: nearfield_start_blocks 50 becomes
            // 32.
            return Math.max(min, Math.min(max, Float.parseFloat(v)));
        } catch (NumberFormatException e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/NearField] Invalid float for {}: {}", key, v);
            return current;
        }
    }

    private static Map<String, String> parseKeyValues(List<String> lines) {
        Map<String, String> map = new HashMap<>();
        for (String line : lines) {
            String raw = line.trim();
            if (raw.isEmpty() || raw.startsWith("#")) continue;
            int idx = raw.indexOf(':');
            // Splits at the first colon; a line with nothing before it or nothing after it is
            // skipped. Keys are lower-cased, values keep their case, and a later duplicate key
            // overwrites an earlier one.
            if (idx <= 0 || idx >= raw.length() - 1) continue;
            String key = raw.substring(0, idx).trim().toLowerCase(Locale.ROOT);
            String value = raw.substring(idx + 1).trim();
            int inlineComment = value.indexOf('#');
            // Anything after '#' is dropped, so '  Nearfield_End_Blocks: 8 # wide' yields key
            // nearfield_end_blocks and value 8.
            if (inlineComment >= 0) value = value.substring(0, inlineComment).trim();
            if (!value.isEmpty()) map.put(key, value);
        }
        return map;
    }

    private static float clamp01(float v) {
        return Math.max(0.0f, Math.min(1.0f, v));
    }

    private static Path resolveParamsPath() {
        String explicit = System.getProperty("dorrilor.params.path");
        if (explicit != null && !explicit.isBlank()) {
            Path p = Paths.get(explicit).toAbsolutePath().normalize();
            // An explicit path that does not exist falls through to the directory search instead
            // of failing.
            if (Files.exists(p)) return p;
        }

        Path cursor = Paths.get("").toAbsolutePath().normalize();
        // Walks from the working directory up through at most seven parents, checking at each
        // level the agent subfolder's params.txt before a params.txt directly there; the nearest
        // match wins.
        for (int i = 0; i < 8 && cursor != null; i++) {
            Path sibling = cursor.resolve("SpotifyJukeboxAgent").resolve("params.txt");
            if (Files.exists(sibling)) return sibling;
            Path local = cursor.resolve("params.txt");
            if (Files.exists(local)) return local;
            cursor = cursor.getParent();
        }
        return null;
    }
}
