/*
 * Supplies an HRTF on/off switch and an HRTF index from params.txt through one shared instance
 * that is refreshed while the client runs. The constructor runs at class initialisation, finds the
 * file and loads it. On every twentieth onClientTick call, the file's modification time is
 * checked, and the file is reread when that time changes. Booleans accept several spellings and
 * the index is clamped to -1..64. A value that cannot be read keeps the current setting, and with
 * no file at all, enabled stays true and the index stays -1.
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

final class HrtfTuning {
    private static final int RELOAD_CHECK_INTERVAL_TICKS = 20;
    private static final HrtfTuning INSTANCE = new HrtfTuning();

    private final Path paramsPath;
    private int reloadTickCounter;
    private long lastModifiedMillis = Long.MIN_VALUE;
    private boolean enabled = true;
    /**
     * The clamp in reloadNow allows -1 as its lowest value, which is also this starting value.
     */
    private int hrtfId = -1;

    private HrtfTuning() {
        this.paramsPath = resolveParamsPath();
        if (this.paramsPath == null) {
            DorrilorMod.LOGGER.info("[Dorrilor/HRTF] params.txt not found, defaults in use.");
            return;
        }
        this.reloadNow(true);
    }

    static HrtfTuning getInstance() {
        return INSTANCE;
    }

    boolean enabled() {
        return this.enabled;
    }

    int hrtfId() {
        return this.hrtfId;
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

    /**
     * Runs only every twentieth tick. A missing file or an unchanged timestamp returns early and
     * keeps the current settings.
     */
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
            this.lastModifiedMillis = modified;
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/HRTF] Failed to check params.txt: {}", e.getMessage());
        }
    }

    private void reloadNow(boolean startup) {
        try {
            if (!Files.exists(this.paramsPath)) {
                return;
            }

            List<String> lines = Files.readAllLines(this.paramsPath, StandardCharsets.UTF_8);
            Map<String, String> map = parseKeyValues(lines);

            // getOrDefault supplies the current value as text when a key is absent, so parsing it
            // returns the same value and nothing changes.
            boolean newEnabled = parseBoolean(map.getOrDefault("hrtf_enabled", Boolean.toString(this.enabled)), this.enabled);
            // For example, "hrtf_id: 99" gives 64 and "hrtf_id: -5" gives -1. Text that is not a
            // whole number, such as "2.5", keeps the current index.
            int newHrtfId = parseInt(map.getOrDefault("hrtf_id", Integer.toString(this.hrtfId)), this.hrtfId, -1, 64);

            // Both settings are stored regardless; this flag only decides whether the new pair is
            // logged.
            boolean changed = newEnabled != this.enabled || newHrtfId != this.hrtfId;
            this.enabled = newEnabled;
            this.hrtfId = newHrtfId;

            if (changed) {
                DorrilorMod.LOGGER.info("[Dorrilor/HRTF] {} params: enabled={} hrtfId={}",
                        startup ? "Loaded" : "Reloaded",
                        this.enabled,
                        this.hrtfId);
            }
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/HRTF] Failed to load params.txt: {}", e.getMessage());
        }
    }

    /**
     * After trimming and lowercasing, accepts true/1/yes/on and false/0/no/off. Any other word,
     * such as "maybe", returns current instead of failing.
     */
    private static boolean parseBoolean(String value, boolean current) {
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on")) {
            return true;
        }
        if (v.equals("false") || v.equals("0") || v.equals("no") || v.equals("off")) {
            return false;
        }
        return current;
    }

    /**
     * Any parse failure returns current without logging, unlike the float readers in the other
     * tuning classes, which warn. Otherwise the number is clamped to min..max.
     */
    private static int parseInt(String value, int current, int min, int max) {
        try {
            int parsed = Integer.parseInt(value.trim());
            return Math.max(min, Math.min(max, parsed));
        } catch (Exception e) {
            return current;
        }
    }

    /**
     * Builds the lowercase-key map from "key: value" lines. It ignores blank or '#'-led lines,
     * lines with no key or no text after the first colon, and anything after an inline '#'. A
     * later duplicate key overwrites an earlier one.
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
     * Prefers an existing file named by the dorrilor.params.path property. Otherwise it searches
     * the working directory and up to seven parents, checking the fixed sibling folder's
     * params.txt before a plain params.txt at each level. Returns null if nothing exists.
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
