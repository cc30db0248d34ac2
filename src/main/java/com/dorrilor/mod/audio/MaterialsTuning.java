/*
 * Supplies per-material overrides for MaterialClassification's acoustic values, read from a
 * params.txt found by the same lookup as the listener-cone settings. Keys of the form
 * material_<name>_<property> are parsed into four maps keyed by lowercase constant name. Each
 * accessor returns the override if there is one, otherwise the default its caller passes in. After
 * the constructor's first load, onClientTick checks the modification time every 20th call and
 * rebuilds all four maps when the file has changed.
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

final class MaterialsTuning {
    private static final int RELOAD_CHECK_INTERVAL_TICKS = 20;
    private static final MaterialsTuning INSTANCE = new MaterialsTuning();

    private final Path paramsPath;

    private int reloadTickCounter;
    /**
     * The constructor's load does not record a timestamp, so the first periodic check re-reads the
     * file; the resulting maps equal the current ones, so nothing is swapped or logged.
     */
    private long lastModifiedMillis = Long.MIN_VALUE;
    /**
     * Keyed by lowercase constant name such as 'wool'. Entries whose names match no constant are
     * stored but never looked up. Each reload replaces these maps as a whole rather than editing
     * them.
     */
    private Map<String, Float> absorptionOverrides = new HashMap<>();
    private Map<String, Float> hfDampOverrides = new HashMap<>();
    private Map<String, Float> transmissionDbOverrides = new HashMap<>();
    private Map<String, Float> transmissionHfDbOverrides = new HashMap<>();

    private MaterialsTuning() {
        this.paramsPath = resolveParamsPath();
        if (this.paramsPath == null) {
            DorrilorMod.LOGGER.info("[Dorrilor/Materials] params.txt not found, defaults in use.");
            return;
        }
        reloadNow(true);
    }

    static MaterialsTuning getInstance() {
        return INSTANCE;
    }

    /**
     * token(cls) supplies the key, so WOOL reads the 'wool' entry; a missing entry returns the
     * caller's default.
     */
    float absorption(MaterialClassification cls, float defaultValue) {
        return this.absorptionOverrides.getOrDefault(token(cls), defaultValue);
    }

    float hfDamp(MaterialClassification cls, float defaultValue) {
        return this.hfDampOverrides.getOrDefault(token(cls), defaultValue);
    }

    float transmissionDb(MaterialClassification cls, float defaultValue) {
        return this.transmissionDbOverrides.getOrDefault(token(cls), defaultValue);
    }

    float transmissionHfDb(MaterialClassification cls, float defaultValue) {
        return this.transmissionHfDbOverrides.getOrDefault(token(cls), defaultValue);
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

    private void reloadIfChanged() {
        try {
            if (!Files.exists(this.paramsPath)) {
                return;
            }
            long modified = Files.getLastModifiedTime(this.paramsPath).toMillis();
            if (modified == this.lastModifiedMillis) {
                return;
            }
            // reloadNow swallows its own errors, so the timestamp is recorded even after a failed
            // load, and the file is retried only after its next modification.
            reloadNow(false);
            this.lastModifiedMillis = modified;
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Materials] Failed to check params.txt: {}", e.getMessage());
        }
    }

    private void reloadNow(boolean startup) {
        try {
            if (!Files.exists(this.paramsPath)) {
                return;
            }
            List<String> lines = Files.readAllLines(this.paramsPath, StandardCharsets.UTF_8);
            Map<String, String> map = parseKeyValues(lines);

            Map<String, Float> newAbsorption = new HashMap<>();
            Map<String, Float> newHfDamp = new HashMap<>();
            Map<String, Float> newTransmissionDb = new HashMap<>();
            Map<String, Float> newTransmissionHfDb = new HashMap<>();

            // Only keys starting with material_ are used, so listener settings in the same file
            // are ignored here. The token is whatever lies between the prefix and the suffix:
            // 'material_wool_absorption: 0.9' stores 0.9 under 'wool' in the absorption map.
            for (var entry : map.entrySet()) {
                String key = entry.getKey();
                if (!key.startsWith("material_")) {
                    continue;
                }
                String valueText = entry.getValue();
                // Suffixes are tested in this order and at most one applies; a material_ key
                // ending in any other suffix is dropped.
                if (key.endsWith("_absorption")) {
                    String token = key.substring("material_".length(), key.length() - "_absorption".length());
                    // Absorption and damping are clamped to 0..1, while the two transmission
                    // values further down are clamped to 0..96 dB; for example, 1.5 stores 1.0 and
                    // -3 stores 0.0.
                    Float value = parseFloat(valueText, 0.0f, 1.0f, key);
                    if (value != null) {
                        newAbsorption.put(token, value);
                    }
                } else if (key.endsWith("_hfdamp")) {
                    String token = key.substring("material_".length(), key.length() - "_hfdamp".length());
                    Float value = parseFloat(valueText, 0.0f, 1.0f, key);
                    if (value != null) {
                        newHfDamp.put(token, value);
                    }
                } else if (key.endsWith("_transmission_db")) {
                    String token = key.substring("material_".length(), key.length() - "_transmission_db".length());
                    Float value = parseFloat(valueText, 0.0f, 96.0f, key);
                    if (value != null) {
                        newTransmissionDb.put(token, value);
                    }
                } else if (key.endsWith("_transmission_hfdb")) {
                    String token = key.substring("material_".length(), key.length() - "_transmission_hfdb".length());
                    Float value = parseFloat(valueText, 0.0f, 96.0f, key);
                    if (value != null) {
                        newTransmissionHfDb.put(token, value);
                    }
                }
            }

            // Because the maps are rebuilt from scratch, removing a line from the file makes that
            // material fall back to its built-in default. When all four new maps equal the current
            // ones, nothing is swapped or logged.
            boolean changed = !newAbsorption.equals(this.absorptionOverrides)
                || !newHfDamp.equals(this.hfDampOverrides)
                || !newTransmissionDb.equals(this.transmissionDbOverrides)
                || !newTransmissionHfDb.equals(this.transmissionHfDbOverrides);
            if (!changed) {
                return;
            }

            this.absorptionOverrides = newAbsorption;
            this.hfDampOverrides = newHfDamp;
            this.transmissionDbOverrides = newTransmissionDb;
            this.transmissionHfDbOverrides = newTransmissionHfDb;
            // The count includes entries whose names match no constant.
            int totalOverrides = this.absorptionOverrides.size() + this.hfDampOverrides.size()
                + this.transmissionDbOverrides.size() + this.transmissionHfDbOverrides.size();
            DorrilorMod.LOGGER.info("[Dorrilor/Materials] {} params: {} override(s) loaded", startup ? "Loaded" : "Reloaded", totalOverrides);
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Materials] Failed to load params.txt: {}", e.getMessage());
        }
    }

    private static String token(MaterialClassification cls) {
        return cls.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns null instead of a fallback so the caller leaves the key out, which keeps the
     * built-in default in effect and logs the bad text.
     */
    private static Float parseFloat(String valueText, float min, float max, String key) {
        try {
            float value = Float.parseFloat(valueText);
            return Math.max(min, Math.min(max, value));
        } catch (NumberFormatException e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Materials] Invalid float for {}: {}", key, valueText);
            return null;
        }
    }

    /**
     * Uses the same line rules as the listener-cone parser: split at the first colon, lowercase
     * the key, cut the value at '#', and skip blank, '#'-prefixed, colonless or valueless lines. A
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
     * Uses the property path only if it exists; otherwise it searches the working directory and up
     * to seven parents, checking a fixed subdirectory's params.txt before each level's own. A null
     * result leaves reloading off for the life of the instance, so the accessors return defaults.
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
