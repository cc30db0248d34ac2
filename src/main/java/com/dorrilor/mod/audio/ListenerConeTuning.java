/*
 * Holds three listener-cone parameters that scale high-frequency gain by how directly a direction
 * faces the listener, with built-in defaults that a params.txt file can override. The file is
 * located once, when the singleton is built, and read right away. After that, onClientTick checks
 * the file's modification time every 20th call and re-reads it when the time has changed.
 * gainHfForCos uses whatever values the last load left in the fields.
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

final class ListenerConeTuning {
    private static final int RELOAD_CHECK_INTERVAL_TICKS = 20;
    /**
     * Created eagerly during class initialization, so the file lookup and first read happen the
     * first time this class is touched.
     */
    private static final ListenerConeTuning INSTANCE = new ListenerConeTuning();

    private final Path paramsPath;

    private int reloadTickCounter;
    /**
     * No real timestamp matches this starting value, and the constructor's load does not record
     * one, so the first periodic check re-reads the file once; since the values are then
     * unchanged, nothing is logged.
     */
    private long lastModifiedMillis = Long.MIN_VALUE;

    private float backGainHf = 0.65F;
    private float innerCos = 0.5F;
    private float outerCos = -0.5F;

    private ListenerConeTuning() {
        this.paramsPath = resolveParamsPath();
        // With no file, paramsPath stays null for the life of the instance, so onClientTick does
        // nothing and a params.txt created later is never picked up.
        if (this.paramsPath == null) {
            DorrilorMod.LOGGER.info("[Dorrilor/Cone] params.txt not found, defaults in use.");
            return;
        }
        reloadNow(true);
    }

    static ListenerConeTuning getInstance() {
        return INSTANCE;
    }

    void onClientTick() {
        if (this.paramsPath == null) {
            return;
        }
        this.reloadTickCounter++;
        if (this.reloadTickCounter % RELOAD_CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        reloadIfChanged();
    }

    /**
     * Returns 1 inside the inner cone, backGainHf beyond the outer cone, and a straight line in
     * between. With the defaults (inner 0.5, outer -0.5, back 0.65), cosAngle 0 gives t = 0.5 /
     * 1.0 = 0.5 and a gain of 0.65 + 0.35 * 0.5 = 0.825.
     */
    float gainHfForCos(float cosAngle) {
        if (cosAngle >= this.innerCos) {
            return 1.0F;
        }
        if (cosAngle <= this.outerCos) {
            return this.backGainHf;
        }
        // Linearly interpolate between back attenuation and full forward response.
        float t = (cosAngle - this.outerCos) / Math.max(0.0001F, (this.innerCos - this.outerCos));
        return this.backGainHf + (1.0F - this.backGainHf) * t;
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
            // reloadNow catches its own errors, so the timestamp is recorded even after a failed
            // parse; a bad file is retried only once it is modified again.
            reloadNow(false);
            this.lastModifiedMillis = modified;
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Cone] Failed to check params.txt: {}", e.getMessage());
        }
    }

    private void reloadNow(boolean startup) {
        try {
            if (!Files.exists(this.paramsPath)) {
                return;
            }
            List<String> lines = Files.readAllLines(this.paramsPath, StandardCharsets.UTF_8);
            Map<String, String> map = parseKeyValues(lines);

            // A missing key keeps the value currently held rather than the default, so deleting a
            // line leaves the last loaded value in place. Values are clamped: listener_back_gainhf
            // 2 becomes 1.0 and 0 becomes 0.05.
            float newBack = parseFloat(map, "listener_back_gainhf", this.backGainHf, 0.05F, 1.0F);
            float newInner = parseFloat(map, "listener_cone_inner_cos", this.innerCos, -1.0F, 1.0F);
            float newOuter = parseFloat(map, "listener_cone_outer_cos", this.outerCos, -1.0F, 1.0F);
            // gainHfForCos relies on inner being at least outer, so inner 0.2 with outer 0.6 is
            // stored as inner 0.6 and outer 0.2.
            if (newOuter > newInner) {
                float tmp = newInner;
                newInner = newOuter;
                newOuter = tmp;
            }

            // Logging happens only when some value moved by more than 0.0001, so re-reading an
            // unchanged file stays quiet.
            boolean changed = Math.abs(newBack - this.backGainHf) > 0.0001F ||
                Math.abs(newInner - this.innerCos) > 0.0001F ||
                Math.abs(newOuter - this.outerCos) > 0.0001F;
            this.backGainHf = newBack;
            this.innerCos = newInner;
            this.outerCos = newOuter;
            if (changed) {
                DorrilorMod.LOGGER.info("[Dorrilor/Cone] {} params: backGainHf={} innerCos={} outerCos={}",
                    startup ? "Loaded" : "Reloaded",
                    this.backGainHf,
                    this.innerCos,
                    this.outerCos);
            }
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Cone] Failed to load params.txt: {}", e.getMessage());
        }
    }

    private static float parseFloat(Map<String, String> map, String key, float current, float min, float max) {
        String v = map.get(key);
        if (v == null) {
            return current;
        }
        try {
            float parsed = Float.parseFloat(v);
            return Math.max(min, Math.min(max, parsed));
        } catch (NumberFormatException e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Cone] Invalid float for {}: {}", key, v);
            return current;
        }
    }

    /**
     * Splits each line at its first colon into a lowercased key and a value cut at any '#'. It
     * skips blank lines, '#' lines, lines with no colon or a leading colon, and lines with nothing
     * after the colon. For example, 'listener_cone_inner_cos: 0.7 # wide' yields value 0.7. A
     * repeated key keeps its last value.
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
     * Uses the path from the dorrilor.params.path property when it exists; otherwise searches the
     * working directory and up to seven ancestors. At each level it checks a fixed subdirectory's
     * params.txt before the level's own params.txt.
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
