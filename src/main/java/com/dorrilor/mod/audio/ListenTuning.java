/*
 * Provides the listen radius in blocks, and its square, through one public shared instance whose
 * value comes from params.txt and follows later edits. The constructor finds the file and loads it
 * at class initialisation. On every twentieth onClientTick call, the file's modification time is
 * checked, and the file is reread only when that time changes. The radius is clamped to 8..256
 * blocks, and it stays at 64 when no file is found or no usable key is present.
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

public final class ListenTuning {
    private static final int RELOAD_CHECK_INTERVAL_TICKS = 20;
    private static final float DEFAULT_LISTEN_RADIUS_BLOCKS = 64.0f;
    private static final float MIN_LISTEN_RADIUS_BLOCKS = 8.0f;
    private static final float MAX_LISTEN_RADIUS_BLOCKS = 256.0f;

    /**
     * Declared after the radius constants, which are compile-time values, so all of them are set
     * before this constructor runs.
     */
    private static final ListenTuning INSTANCE = new ListenTuning();

    private final Path paramsPath;
    private int reloadTickCounter;
    private long lastModifiedMillis = Long.MIN_VALUE;
    private float listenRadiusBlocks = DEFAULT_LISTEN_RADIUS_BLOCKS;

    private ListenTuning() {
        this.paramsPath = resolveParamsPath();
        if (this.paramsPath == null) {
            DorrilorMod.LOGGER.info("[Dorrilor/Radius] params.txt not found, default radius in use.");
            return;
        }
        this.reloadNow(true);
    }

    public static ListenTuning getInstance() {
        return INSTANCE;
    }

    public float listenRadiusBlocks() {
        return this.listenRadiusBlocks;
    }

    /**
     * Squared as a double, so 64 blocks gives 4096. This lets a squared distance be compared
     * without taking a square root.
     */
    public double listenRadiusSq() {
        double r = this.listenRadiusBlocks;
        return r * r;
    }

    public void onClientTick() {
        if (this.paramsPath == null) {
            return;
        }

        this.reloadTickCounter++;
        // Only every twentieth call goes on to touch the file system.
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
            if (modified == this.lastModifiedMillis) {
                return;
            }

            this.reloadNow(false);
            // Recording the time after the reread means an unchanged file is not parsed again on
            // later checks.
            this.lastModifiedMillis = modified;
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Radius] Failed to check params.txt: {}", e.getMessage());
        }
    }

    private void reloadNow(boolean startup) {
        try {
            if (!Files.exists(this.paramsPath)) {
                return;
            }

            List<String> lines = Files.readAllLines(this.paramsPath, StandardCharsets.UTF_8);
            Map<String, String> map = parseKeyValues(lines);

            // The three keys are tried in this order and the first one present decides. For
            // example, "listen_radius: 300" with no listen_radius_blocks line gives 256.
            float newRadius = parseFloat(
                    map,
                    this.listenRadiusBlocks,
                    MIN_LISTEN_RADIUS_BLOCKS,
                    MAX_LISTEN_RADIUS_BLOCKS,
                    "listen_radius_blocks",
                    "listen_radius",
                    "radius_blocks");

            // Unlike the other tuning classes, the field is written only when the change exceeds
            // 0.0001, and only then logged. The logged square uses the new radius.
            if (Math.abs(newRadius - this.listenRadiusBlocks) > 0.0001f) {
                this.listenRadiusBlocks = newRadius;
                DorrilorMod.LOGGER.info("[Dorrilor/Radius] {} params: listen_radius_blocks={} (sq={})",
                        startup ? "Loaded" : "Reloaded",
                        this.listenRadiusBlocks,
                        this.listenRadiusSq());
            }
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Radius] Failed to load params.txt: {}", e.getMessage());
        }
    }

    /**
     * Same line format as the other tuning readers: the split is at the first colon, keys are
     * lowercased with the root locale, inline '#' comments are cut, and lines whose value ends up
     * empty are skipped.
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

            if (value.isEmpty()) {
                continue;
            }

            map.put(key, value);
        }
        return map;
    }

    /**
     * Stops at the first key present in the map. If that key holds non-numeric text, the method
     * warns and returns current without trying later aliases, so "listen_radius_blocks: abc" with
     * "radius_blocks: 32" keeps the old radius. Returns current when none of the keys is present.
     */
    private static float parseFloat(Map<String, String> map, float current, float min, float max, String... keys) {
        for (String key : keys) {
            String valueText = map.get(key);
            if (valueText == null) {
                continue;
            }

            try {
                float parsed = Float.parseFloat(valueText);
                return Math.max(min, Math.min(max, parsed));
            } catch (NumberFormatException nfe) {
                DorrilorMod.LOGGER.warn("[Dorrilor/Radius] Invalid float for {}: {}", key, valueText);
                return current;
            }
        }
        return current;
    }

    /**
     * Uses the file named by the dorrilor.params.path property if it exists. Otherwise it climbs
     * from the working directory through at most eight levels, checking a params.txt in a fixed
     * sibling folder and then a plain params.txt at each level. Returns null when neither is
     * found.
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
