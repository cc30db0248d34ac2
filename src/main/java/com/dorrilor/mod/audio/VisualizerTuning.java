/*
 * Shared singleton holding visualizer settings: sensitivity, smoothing, vertical offset in blocks
 * and block count. They are read from the same params.txt search as the underwater settings, using
 * separate keys. The file is read when the class is first initialized. After that, onClientTick
 * checks the file's modification time every 20th call and re-reads it when the time differs. A
 * missing key or bad number keeps the value already held, and parsed values are clamped to fixed
 * ranges. There is no synchronization, so calls are expected from one thread.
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

public final class VisualizerTuning {
    private static final int RELOAD_CHECK_INTERVAL_TICKS = 20;

    /**
     * Built during class initialization, before the constants below; those are compile-time
     * constants, inlined, so the constructor still sees their values.
     */
    private static final VisualizerTuning INSTANCE = new VisualizerTuning();

    private static final float DEFAULT_SENSITIVITY = 2.0F;
    private static final float DEFAULT_SMOOTH = 0.35F;
    private static final float DEFAULT_Y_OFFSET_BLOCKS = 2.2F;
    private static final int DEFAULT_BLOCK_COUNT = 5;

    private final Path paramsPath;
    private int reloadTickCounter;
    /**
     * Never equal to a real time; since the constructor records no time, the first check re-reads
     * the file once.
     */
    private long lastModifiedMillis = Long.MIN_VALUE;

    private float sensitivity = DEFAULT_SENSITIVITY;
    private float smooth = DEFAULT_SMOOTH;
    private float yOffsetBlocks = DEFAULT_Y_OFFSET_BLOCKS;
    private int blockCount = DEFAULT_BLOCK_COUNT;

    /**
     * Private so that getInstance returns the only instance; a null path leaves the defaults in
     * place for good.
     */
    private VisualizerTuning() {
        this.paramsPath = resolveParamsPath();
        if (this.paramsPath == null) {
            DorrilorMod.LOGGER.info("[Dorrilor/Visualizer] params.txt not found, defaults in use.");
            return;
        }
        reloadNow(true);
    }

    public static VisualizerTuning getInstance() {
        return INSTANCE;
    }

    float sensitivity() {
        return sensitivity;
    }

    float smooth() {
        return smooth;
    }

    public float yOffsetBlocks() {
        return yOffsetBlocks;
    }

    public int blockCount() {
        return blockCount;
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

    /**
     * A read failure inside reloadNow is caught there, so the time is still recorded and the file
     * is not retried until it changes again.
     */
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
            lastModifiedMillis = modified;
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Visualizer] Failed to check params.txt: {}", e.getMessage());
        }
    }

    private void reloadNow(boolean startup) {
        try {
            if (!Files.exists(paramsPath)) {
                return;
            }
            List<String> lines = Files.readAllLines(paramsPath, StandardCharsets.UTF_8);
            Map<String, String> map = parseKeyValues(lines);
            // Ranges: sensitivity 0.25 to 8, smoothing 0.01 to 1, offset 0.25 to 6 blocks, count 1
            // to 16. Example: "visualizer_block_count: 40" gives 16.
            float newSensitivity = parseFloat(map, "visualizer_sensitivity", sensitivity, 0.25F, 8.0F);
            float newSmooth = parseFloat(map, "visualizer_smooth", smooth, 0.01F, 1.0F);
            float newYOffsetBlocks = parseFloat(map, "visualizer_y_offset_blocks", yOffsetBlocks, 0.25F, 6.0F);
            int newBlockCount = parseInt(map, "visualizer_block_count", blockCount, 1, 16);
            // Only controls the log line; all four values are assigned regardless.
            boolean changed = Math.abs(newSensitivity - sensitivity) > 0.0001F
                    || Math.abs(newSmooth - smooth) > 0.0001F
                    || Math.abs(newYOffsetBlocks - yOffsetBlocks) > 0.0001F
                    || newBlockCount != blockCount;
            sensitivity = newSensitivity;
            smooth = newSmooth;
            yOffsetBlocks = newYOffsetBlocks;
            blockCount = newBlockCount;
            if (changed) {
                DorrilorMod.LOGGER.info(
                        "[Dorrilor/Visualizer] {} params: sensitivity={} smooth={} yOffset={} blocks={}",
                        startup ? "Loaded" : "Reloaded",
                        sensitivity,
                        smooth,
                        yOffsetBlocks,
                        blockCount);
            }
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Visualizer] Failed to load params.txt: {}", e.getMessage());
        }
    }

    /**
     * Integer.parseInt rejects decimals, so "5.0" logs a warning and keeps the current count; a
     * value in range passes through unchanged after clamping.
     */
    private static int parseInt(Map<String, String> map, String key, int current, int min, int max) {
        String v = map.get(key);
        if (v == null) {
            return current;
        }
        try {
            int parsed = Integer.parseInt(v);
            return Math.max(min, Math.min(max, parsed));
        } catch (NumberFormatException nfe) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Visualizer] Invalid int for {}: {}", key, v);
            return current;
        }
    }

    private static Map<String, String> parseKeyValues(List<String> lines) {
        Map<String, String> map = new HashMap<>();
        for (String line : lines) {
            String raw = line.trim();
            if (raw.isEmpty() || raw.startsWith("#")) {
                continue;
            }
            int idx = raw.indexOf(':');
            // Skips lines whose first colon is at the start, which means no key, or is the last
            // character, which means no value.
            if (idx <= 0 || idx >= raw.length() - 1) {
                continue;
            }
            String key = raw.substring(0, idx).trim().toLowerCase(Locale.ROOT);
            String value = raw.substring(idx + 1).trim();
            // Allow comments after a value: "key: 2.2  # comment"
            int inlineComment = value.indexOf('#');
            if (inlineComment >= 0) {
                value = value.substring(0, inlineComment).trim();
            }
            if (value.isEmpty()) {
                continue;
            }
            map.put(key, value);
        }
        return map;
    }

    private static float parseFloat(Map<String, String> map, String key, float current, float min, float max) {
        String v = map.get(key);
        if (v == null) {
            return current;
        }
        try {
            float parsed = Float.parseFloat(v);
            return Math.max(min, Math.min(max, parsed));
        } catch (NumberFormatException nfe) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Visualizer] Invalid float for {}: {}", key, v);
            return current;
        }
    }

    private static Path resolveParamsPath() {
        String explicit = System.getProperty("dorrilor.params.path");
        if (explicit != null && !explicit.isBlank()) {
            Path p = Paths.get(explicit).toAbsolutePath().normalize();
            if (Files.exists(p)) {
                return p;
            }
        }

        // Walks up from the working directory through at most 8 levels. At each level the
        // subdirectory's params.txt is checked before a params.txt placed directly there, so the
        // nearest level wins and the subdirectory wins within a level.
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
