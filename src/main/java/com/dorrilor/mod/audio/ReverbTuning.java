/*
 * Holds the reverb tuning values the audio code reads, starting from built-in defaults and
 * overriding them from a params.txt file of key: value lines. The constructor locates the file
 * once with resolveParamsPath and loads it. Each onClientTick call then counts toward a check on
 * every 20th call, and reloadIfChanged re-reads the file through reloadNow only when its
 * modification time differs. reloadNow builds a key map with parseKeyValues, turns each entry into
 * a clamped or validated value with the parse helpers, corrects related values, and then replaces
 * all fields together. A missing or malformed entry keeps the value already in force.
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

final class ReverbTuning {
    /**
     * Number of onClientTick calls between modification-time checks. The counter starts at 0, so
     * checks happen on calls 20, 40, 60 and so on.
     */
    private static final int RELOAD_CHECK_INTERVAL_TICKS = 20;

    /**
     * Built-in values used until a file entry overrides them. Each lies inside the clamp range
     * reloadNow applies to its key, and 18 is one of the three accepted ray counts.
     */
    private static final boolean DEFAULT_ENABLED = true;
    private static final int DEFAULT_SCAN_INTERVAL_TICKS = 40;
    private static final int DEFAULT_SCAN_RAY_COUNT = 18;
    private static final float DEFAULT_SCAN_MAX_DISTANCE = 12.0f;

    private static final float DEFAULT_DECAY_MIN_SECONDS = 0.1f;
    private static final float DEFAULT_DECAY_MAX_SECONDS = 3.0f;
    private static final float DEFAULT_GAINHF_ABSORBENT = 0.2f;
    private static final float DEFAULT_GAINHF_HARD = 1.0f;
    private static final float DEFAULT_DENSITY_MIN = 0.15f;
    private static final float DEFAULT_DENSITY_MAX = 1.0f;
    private static final float DEFAULT_DIFFUSION_BASE = 0.35f;
    private static final float DEFAULT_DIFFUSION_CLOSE_SURFACE_WEIGHT = 0.45f;
    private static final float DEFAULT_DIFFUSION_HARD_WEIGHT = 0.20f;
    private static final float DEFAULT_SMOOTH_DECAY = 0.12f;
    private static final float DEFAULT_SMOOTH_GAINHF = 0.14f;
    private static final float DEFAULT_EPSILON = 0.005f;
    private static final float DEFAULT_SABINE_BLEND = 0.6f;
    private static final float DEFAULT_CEILING_SCALE_DECAY = 0.3f;
    private static final float DEFAULT_CEILING_SCALE_DENSITY = 0.2f;
    private static final float DEFAULT_HYSTERESIS_BAND = 0.05f;

    private static final boolean DEFAULT_EAXREVERB_ENABLED = false;
    private static final float DEFAULT_REFLECTIONS_GAIN_MAX = 0.05f;
    private static final float DEFAULT_REFLECTIONS_DELAY_MAX = 0.03f;
    private static final float DEFAULT_LATE_REVERB_GAIN_MAX = 0.6f;
    private static final float DEFAULT_ECHO_TIME = 0.15f;
    private static final float DEFAULT_ECHO_DEPTH = 0.2f;

    private static final float DEFAULT_INTENSITY = 1.0f;

    /**
     * Resolved once in the constructor. Null means no file was found, so onClientTick does nothing
     * and the defaults stay for the object's lifetime, even if a file appears later.
     */
    private final Path paramsPath;
    /**
     * Counts onClientTick calls while a file path exists; only its remainder modulo
     * RELOAD_CHECK_INTERVAL_TICKS is used.
     */
    private int reloadTickCounter;
    /**
     * Modification time recorded after the last timed reload. The startup load does not set it, so
     * MIN_VALUE makes the first timed check reload once more. For an unchanged file that reload
     * finds no differences and logs nothing.
     */
    private long lastModifiedMillis = Long.MIN_VALUE;

    /**
     * Values currently in force, all replaced together by reloadNow. A key removed from the file
     * keeps the last loaded value here instead of reverting to its default.
     */
    private boolean enabled = DEFAULT_ENABLED;
    private int scanIntervalTicks = DEFAULT_SCAN_INTERVAL_TICKS;
    private int scanRayCount = DEFAULT_SCAN_RAY_COUNT;
    private float scanMaxDistanceBlocks = DEFAULT_SCAN_MAX_DISTANCE;
    private float decayMinSeconds = DEFAULT_DECAY_MIN_SECONDS;
    private float decayMaxSeconds = DEFAULT_DECAY_MAX_SECONDS;
    private float gainHfAbsorbent = DEFAULT_GAINHF_ABSORBENT;
    private float gainHfHard = DEFAULT_GAINHF_HARD;
    private float densityMin = DEFAULT_DENSITY_MIN;
    private float densityMax = DEFAULT_DENSITY_MAX;
    private float diffusionBase = DEFAULT_DIFFUSION_BASE;
    private float diffusionCloseSurfaceWeight = DEFAULT_DIFFUSION_CLOSE_SURFACE_WEIGHT;
    private float diffusionHardWeight = DEFAULT_DIFFUSION_HARD_WEIGHT;
    private float smoothDecay = DEFAULT_SMOOTH_DECAY;
    private float smoothGainHf = DEFAULT_SMOOTH_GAINHF;
    private float epsilon = DEFAULT_EPSILON;
    private float sabineBlend = DEFAULT_SABINE_BLEND;
    private float ceilingScaleDecay = DEFAULT_CEILING_SCALE_DECAY;
    private float ceilingScaleDensity = DEFAULT_CEILING_SCALE_DENSITY;
    private float hysteresisBand = DEFAULT_HYSTERESIS_BAND;

    private boolean eaxReverbEnabled = DEFAULT_EAXREVERB_ENABLED;
    private float reflectionsGainMax = DEFAULT_REFLECTIONS_GAIN_MAX;
    private float reflectionsDelayMax = DEFAULT_REFLECTIONS_DELAY_MAX;
    private float lateReverbGainMax = DEFAULT_LATE_REVERB_GAIN_MAX;
    private float echoTime = DEFAULT_ECHO_TIME;
    private float echoDepth = DEFAULT_ECHO_DEPTH;

    private float intensity = DEFAULT_INTENSITY;

    /**
     * Without a file only an info line is logged and every field keeps its default. With one, the
     * file is loaded immediately with startup set, so the log reads Loaded rather than Reloaded.
     */
    ReverbTuning() {
        this.paramsPath = resolveParamsPath();
        if (paramsPath == null) {
            DorrilorMod.LOGGER.info("[Dorrilor/Reverb] params.txt not found, defaults in use.");
            return;
        }
        reloadNow(true);
    }

    /**
     * These accessors return the values last applied by reloadNow, or the defaults if no file was
     * ever read successfully.
     */
    boolean enabled() {
        return enabled;
    }

    int scanIntervalTicks() {
        return scanIntervalTicks;
    }

    int scanRayCount() {
        return scanRayCount;
    }

    float scanMaxDistanceBlocks() {
        return scanMaxDistanceBlocks;
    }

    float decayMinSeconds() {
        return decayMinSeconds;
    }

    float decayMaxSeconds() {
        return decayMaxSeconds;
    }

    float gainHfAbsorbent() {
        return gainHfAbsorbent;
    }

    float gainHfHard() {
        return gainHfHard;
    }

    float densityMin() {
        return densityMin;
    }

    float densityMax() {
        return densityMax;
    }

    float diffusionBase() {
        return diffusionBase;
    }

    float diffusionCloseSurfaceWeight() {
        return diffusionCloseSurfaceWeight;
    }

    float diffusionHardWeight() {
        return diffusionHardWeight;
    }

    float smoothDecay() {
        return smoothDecay;
    }

    float smoothGainHf() {
        return smoothGainHf;
    }

    float epsilon() {
        return epsilon;
    }

    float sabineBlend() {
        return sabineBlend;
    }

    float ceilingScaleDecay() {
        return ceilingScaleDecay;
    }

    float ceilingScaleDensity() {
        return ceilingScaleDensity;
    }

    float hysteresisBand() {
        return hysteresisBand;
    }

    boolean eaxReverbEnabled() {
        return eaxReverbEnabled;
    }

    float reflectionsGainMax() {
        return reflectionsGainMax;
    }

    float reflectionsDelayMax() {
        return reflectionsDelayMax;
    }

    float lateReverbGainMax() {
        return lateReverbGainMax;
    }

    float echoTime() {
        return echoTime;
    }

    float echoDepth() {
        return echoDepth;
    }

    float intensity() {
        return intensity;
    }

    /**
     * Cheap on most calls: it returns unless the counter has reached a multiple of 20, and only
     * then touches the file system.
     */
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

    private void reloadIfChanged() {
        try {
            // A file deleted after startup is skipped silently, and the last loaded values stay in
            // force.
            if (!Files.exists(paramsPath)) {
                return;
            }
            long modified = Files.getLastModifiedTime(paramsPath).toMillis();
            // Only an exact change in modification time triggers a reload; editing the file
            // without changing its timestamp is not noticed.
            if (modified == lastModifiedMillis) {
                return;
            }
            // reloadNow catches its own failures, so the timestamp is recorded even when that read
            // fails. A broken file is therefore not retried until it is modified again.
            reloadNow(false);
            lastModifiedMillis = modified;
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Reverb] Failed to check params.txt: {}", e.getMessage());
        }
    }

    /**
     * Parses every setting into locals first and assigns fields only at the end. Each helper
     * receives the current field as its fallback, so absent or invalid entries keep the existing
     * value. Any exception before the assignment leaves the whole set untouched.
     */
    private void reloadNow(boolean startup) {
        try {
            if (!Files.exists(paramsPath)) {
                return;
            }
            // readAllLines throws on bytes that are not valid UTF-8. The catch at the end then
            // logs a warning while every field keeps its previous value.
            List<String> lines = Files.readAllLines(paramsPath, StandardCharsets.UTF_8);
            Map<String, String> map = parseKeyValues(lines);

            // Three aliases are accepted, tried in the listed order; the first one holding a
            // recognisable boolean decides.
            boolean newEnabled = parseBoolean(map, enabled, "reverb", "reverb_enabled", "reverb_enable");
            int newScanInterval = parseInt(map, "reverb_scan_interval_ticks", scanIntervalTicks, 1, 200);
            // Unlike the other numbers, the ray count is not clamped but must be exactly 6, 18 or
            // 26.
            int newScanRayCount = parseScanRayCount(map.get("reverb_scan_ray_count"), scanRayCount);
            float newScanMaxDistance = parseFloat(map, "reverb_scan_max_distance", scanMaxDistanceBlocks, 2.0f, 32.0f);
            float newDecayMin = parseFloat(map, "reverb_decay_min_seconds", decayMinSeconds, 0.01f, 10.0f);
            float newDecayMax = parseFloat(map, "reverb_decay_max_seconds", decayMaxSeconds, 0.05f, 12.0f);
            float newGainHfAbsorbent = parseFloat(map, "reverb_gainhf_absorbent", gainHfAbsorbent, 0.0f, 1.0f);
            float newGainHfHard = parseFloat(map, "reverb_gainhf_hard", gainHfHard, 0.0f, 1.0f);
            float newDensityMin = parseFloat(map, "reverb_density_min", densityMin, 0.0f, 1.0f);
            float newDensityMax = parseFloat(map, "reverb_density_max", densityMax, 0.0f, 1.0f);
            float newDiffusionBase = parseFloat(map, "reverb_diffusion_base", diffusionBase, 0.0f, 1.0f);
            float newDiffusionCloseWeight = parseFloat(map, "reverb_diffusion_close_surface_weight",
                    diffusionCloseSurfaceWeight, 0.0f, 2.0f);
            float newDiffusionHardWeight = parseFloat(map, "reverb_diffusion_hard_weight",
                    diffusionHardWeight, 0.0f, 2.0f);
            float newSmoothDecay = parseFloat(map, "reverb_smooth_decay", smoothDecay, 0.01f, 1.0f);
            float newSmoothGainHf = parseFloat(map, "reverb_smooth_gainhf", smoothGainHf, 0.01f, 1.0f);
            float newEpsilon = parseFloat(map, "reverb_epsilon", epsilon, 0.0001f, 0.1f);
            float newSabineBlend = parseFloat(map, "reverb_sabine_blend", sabineBlend, 0.0f, 1.0f);
            float newCeilingScaleDecay = parseFloat(map, "reverb_ceiling_scale_decay", ceilingScaleDecay, 0.0f, 0.8f);
            float newCeilingScaleDensity = parseFloat(map, "reverb_ceiling_scale_density", ceilingScaleDensity, 0.0f, 0.8f);
            float newHysteresisBand = parseFloat(map, "reverb_hysteresis_band", hysteresisBand, 0.0f, 0.5f);

            boolean newEaxReverbEnabled = parseBoolean(map, eaxReverbEnabled,
                    "reverb_eaxreverb_enabled", "eaxreverb", "eaxreverb_enabled");
            float newReflectionsGainMax = parseFloat(map, "reverb_reflections_gain",
                    reflectionsGainMax, 0.0f, 3.16f);
            float newReflectionsDelayMax = parseFloat(map, "reverb_reflections_delay_max",
                    reflectionsDelayMax, 0.0f, 0.30f);
            float newLateReverbGainMax = parseFloat(map, "reverb_late_reverb_gain_max",
                    lateReverbGainMax, 0.0f, 10.0f);
            float newEchoTime = parseFloat(map, "reverb_echo_time", echoTime, 0.075f, 0.25f);
            float newEchoDepth = parseFloat(map, "reverb_echo_depth", echoDepth, 0.0f, 1.0f);
            float newIntensity = parseFloat(map, "reverb_intensity", intensity, 0.0f, 5.0f);

            // With 26 rays the scan interval is raised to at least 5 ticks. For example, a
            // configured interval of 2 becomes 5, while 6 or 18 rays allow any interval from 1 to
            // 200.
            if (newScanRayCount == 26) {
                newScanInterval = Math.max(newScanInterval, 5);
            }
            // An inverted range is swapped rather than rejected. For example, min 4 and max 1
            // become 1..4. Because the two keys have different clamp ranges, the swap happens
            // after clamping.
            if (newDecayMax < newDecayMin) {
                float tmp = newDecayMin;
                newDecayMin = newDecayMax;
                newDecayMax = tmp;
            }
            if (newDensityMax < newDensityMin) {
                float tmp = newDensityMin;
                newDensityMin = newDensityMax;
                newDensityMax = tmp;
            }

            // Floats count as changed only when they differ by more than 0.0001, so 0.60001
            // replacing 0.6 is not logged, though it is still stored below. At startup the
            // comparison is against the defaults, so a file matching them produces no Loaded
            // message.
            boolean changed = newEnabled != enabled
                    || newScanInterval != scanIntervalTicks
                    || newScanRayCount != scanRayCount
                    || Math.abs(newScanMaxDistance - scanMaxDistanceBlocks) > 0.0001f
                    || Math.abs(newDecayMin - decayMinSeconds) > 0.0001f
                    || Math.abs(newDecayMax - decayMaxSeconds) > 0.0001f
                    || Math.abs(newGainHfAbsorbent - gainHfAbsorbent) > 0.0001f
                    || Math.abs(newGainHfHard - gainHfHard) > 0.0001f
                    || Math.abs(newDensityMin - densityMin) > 0.0001f
                    || Math.abs(newDensityMax - densityMax) > 0.0001f
                    || Math.abs(newDiffusionBase - diffusionBase) > 0.0001f
                    || Math.abs(newDiffusionCloseWeight - diffusionCloseSurfaceWeight) > 0.0001f
                    || Math.abs(newDiffusionHardWeight - diffusionHardWeight) > 0.0001f
                    || Math.abs(newSmoothDecay - smoothDecay) > 0.0001f
                    || Math.abs(newSmoothGainHf - smoothGainHf) > 0.0001f
                    || Math.abs(newEpsilon - epsilon) > 0.0001f
                    || Math.abs(newSabineBlend - sabineBlend) > 0.0001f
                    || Math.abs(newCeilingScaleDecay - ceilingScaleDecay) > 0.0001f
                    || Math.abs(newCeilingScaleDensity - ceilingScaleDensity) > 0.0001f
                    || Math.abs(newHysteresisBand - hysteresisBand) > 0.0001f
                    || newEaxReverbEnabled != eaxReverbEnabled
                    || Math.abs(newReflectionsGainMax - reflectionsGainMax) > 0.0001f
                    || Math.abs(newReflectionsDelayMax - reflectionsDelayMax) > 0.0001f
                    || Math.abs(newLateReverbGainMax - lateReverbGainMax) > 0.0001f
                    || Math.abs(newEchoTime - echoTime) > 0.0001f
                    || Math.abs(newEchoDepth - echoDepth) > 0.0001f
                    || Math.abs(newIntensity - intensity) > 0.0001f;

            // Assignment is unconditional, so values inside the 0.0001 tolerance are still taken
            // over exactly.
            this.enabled = newEnabled;
            this.scanIntervalTicks = newScanInterval;
            this.scanRayCount = newScanRayCount;
            this.scanMaxDistanceBlocks = newScanMaxDistance;
            this.decayMinSeconds = newDecayMin;
            this.decayMaxSeconds = newDecayMax;
            this.gainHfAbsorbent = newGainHfAbsorbent;
            this.gainHfHard = newGainHfHard;
            this.densityMin = newDensityMin;
            this.densityMax = newDensityMax;
            this.diffusionBase = newDiffusionBase;
            this.diffusionCloseSurfaceWeight = newDiffusionCloseWeight;
            this.diffusionHardWeight = newDiffusionHardWeight;
            this.smoothDecay = newSmoothDecay;
            this.smoothGainHf = newSmoothGainHf;
            this.epsilon = newEpsilon;
            this.sabineBlend = newSabineBlend;
            this.ceilingScaleDecay = newCeilingScaleDecay;
            this.ceilingScaleDensity = newCeilingScaleDensity;
            this.hysteresisBand = newHysteresisBand;
            this.eaxReverbEnabled = newEaxReverbEnabled;
            this.reflectionsGainMax = newReflectionsGainMax;
            this.reflectionsDelayMax = newReflectionsDelayMax;
            this.lateReverbGainMax = newLateReverbGainMax;
            this.echoTime = newEchoTime;
            this.echoDepth = newEchoDepth;
            this.intensity = newIntensity;

            // The log reads from the fields just assigned, so it shows the clamped, swapped and
            // adjusted values rather than the raw file text.
            if (changed) {
                DorrilorMod.LOGGER.info(
                        "[Dorrilor/Reverb] {} params: enabled={} scan={}/{} maxDist={} decay={}..{} gainHF={}..{} density={}..{} " +
                                "smooth={}/{} eps={} sabine={} ceiling={}/{} hyst={} eax={} reflGain={} reflDelay={} lateGain={} echo={}/{} intensity={}",
                        startup ? "Loaded" : "Reloaded",
                        enabled,
                        scanIntervalTicks,
                        scanRayCount,
                        scanMaxDistanceBlocks,
                        decayMinSeconds,
                        decayMaxSeconds,
                        gainHfAbsorbent,
                        gainHfHard,
                        densityMin,
                        densityMax,
                        smoothDecay,
                        smoothGainHf,
                        epsilon,
                        sabineBlend,
                        ceilingScaleDecay,
                        ceilingScaleDensity,
                        hysteresisBand,
                        eaxReverbEnabled,
                        reflectionsGainMax,
                        reflectionsDelayMax,
                        lateReverbGainMax,
                        echoTime,
                        echoDepth,
                        intensity);
            }
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Reverb] Failed to load params.txt: {}", e.getMessage());
        }
    }

    /**
     * Turns lines into lower-cased keys mapped to trimmed values. Blank lines and lines starting
     * with # are ignored. For example, "Reverb_Intensity: 1.5 # louder" yields key
     * reverb_intensity with value 1.5.
     */
    private static Map<String, String> parseKeyValues(List<String> lines) {
        Map<String, String> map = new HashMap<>();
        for (String line : lines) {
            String raw = line.trim();
            if (raw.isEmpty() || raw.startsWith("#")) {
                continue;
            }
            // Only the first colon splits the line, so "a:b:c" gives key a and value "b:c".
            int idx = raw.indexOf(':');
            // Skips lines without a colon, with nothing before it, or with the colon as the last
            // character.
            if (idx <= 0 || idx >= raw.length() - 1) {
                continue;
            }
            String key = raw.substring(0, idx).trim().toLowerCase(Locale.ROOT);
            String value = raw.substring(idx + 1).trim();
            // Everything from the first # in the value onward is dropped, so a value cannot itself
            // contain #.
            int inlineComment = value.indexOf('#');
            if (inlineComment >= 0) {
                value = value.substring(0, inlineComment).trim();
            }
            // A value that was only a comment is skipped, so the key stays absent and the current
            // value is kept.
            if (value.isEmpty()) {
                continue;
            }
            // A repeated key overwrites the earlier one, so the last occurrence in the file wins.
            map.put(key, value);
        }
        return map;
    }

    /**
     * Out-of-range numbers are clamped rather than rejected. For example, an interval of 500 gives
     * 200 and 0 gives 1. Unparsable text logs a warning and returns current.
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
            DorrilorMod.LOGGER.warn("[Dorrilor/Reverb] Invalid int for {}: {}", key, v);
            return current;
        }
    }

    /**
     * Checks membership instead of clamping. For example, 20 logs a warning and keeps the previous
     * count rather than rounding to 18 or 26.
     */
    private static int parseScanRayCount(String value, int current) {
        if (value == null) {
            return current;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            if (parsed == 6 || parsed == 18 || parsed == 26) {
                return parsed;
            }
            DorrilorMod.LOGGER.warn("[Dorrilor/Reverb] Invalid reverb_scan_ray_count: {} (expected 6, 18 or 26)", value);
            return current;
        } catch (NumberFormatException nfe) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Reverb] Invalid int for reverb_scan_ray_count: {}", value);
            return current;
        }
    }

    /**
     * Same contract as parseInt for floats. Float.parseFloat also accepts forms such as 1e-3 or a
     * trailing f, and the result is clamped. For example, reverb_intensity 9 becomes 5.0.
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
            DorrilorMod.LOGGER.warn("[Dorrilor/Reverb] Invalid float for {}: {}", key, v);
            return current;
        }
    }

    /**
     * Accepts true, 1, yes and on, or false, 0, no and off, in any letter case. An unrecognised
     * value warns and moves on to the next alias. For example, "reverb: maybe" with
     * "reverb_enabled: off" returns false. If no alias decides, current is returned.
     */
    private static boolean parseBoolean(Map<String, String> map, boolean current, String... keys) {
        for (String key : keys) {
            String v = map.get(key);
            if (v == null) {
                continue;
            }
            String normalized = v.trim().toLowerCase(Locale.ROOT);
            if (normalized.equals("true") || normalized.equals("1") || normalized.equals("yes")
                    || normalized.equals("on")) {
                return true;
            }
            if (normalized.equals("false") || normalized.equals("0") || normalized.equals("no")
                    || normalized.equals("off")) {
                return false;
            }
            DorrilorMod.LOGGER.warn("[Dorrilor/Reverb] Invalid boolean for {}: {}", key, v);
        }
        return current;
    }

    /**
     * Returns the params file path, or null if none exists. The dorrilor.params.path system property
     * is used only when it names an existing file; otherwise the search falls through to the
     * directory walk.
     */
    private static Path resolveParamsPath() {
        // The system property wins only when it names an existing path; a blank or missing target
        // falls through to the directory walk without any log.
        String explicit = System.getProperty("dorrilor.params.path");
        if (explicit != null && !explicit.isBlank()) {
            Path p = Paths.get(explicit).toAbsolutePath().normalize();
            if (Files.exists(p)) {
                return p;
            }
        }

        // Starts at the working directory and climbs at most 8 levels, the start plus up to 7
        // parents, stopping early at the file-system root where getParent returns null.
        Path cursor = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 8 && cursor != null; i++, cursor = cursor.getParent()) {
            // At each level the params.txt inside the SpotifyJukeboxAgent subdirectory is checked
            // before a params.txt directly in that directory. A nearer directory always beats a
            // farther one, whichever of the two names matches.
            Path siblingAgent = cursor.resolve("SpotifyJukeboxAgent").resolve("params.txt");
            if (Files.exists(siblingAgent)) {
                return siblingAgent;
            }
            Path local = cursor.resolve("params.txt");
            if (Files.exists(local)) {
                return local;
            }
        }
        // Null here is what makes the constructor keep the defaults and onClientTick skip all
        // checks.
        return null;
    }
}
