/*
 * Holds obstruction and occlusion tuning values read from a params.txt file, using the same
 * load-and-poll scheme as the near-field settings. The constructor finds the file and loads it
 * once; each onClientTick call counts toward a check on every twentieth call, which compares the
 * file's modification time and re-reads the file when that time differs. reloadNow parses each key
 * into a local, clamps it to a fixed range, then assigns all fields together, and keys that are
 * missing or unparsable keep the value currently in use. This class has a plain constructor, so
 * each instance carries its own counter and its own copy of the values.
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

final class ObstructionTuning {
    private static final int RELOAD_CHECK_INTERVAL_TICKS = 20;

    private static final boolean DEFAULT_ENABLED = true;
    private static final int DEFAULT_RAYCAST_INTERVAL_TICKS = 5;

    private static final float DEFAULT_CLEAR_GAIN = 1.0f;
    private static final float DEFAULT_CLEAR_GAIN_HF = 1.0f;
    private static final float DEFAULT_OBSTRUCTED_GAIN = 0.6f;
    private static final float DEFAULT_OBSTRUCTED_GAIN_HF = 0.2f;
    private static final float DEFAULT_SMOOTH = 0.18f;
    private static final float DEFAULT_EPSILON = 0.005f;
    private static final float DEFAULT_STEP_BLOCKS = 0.5f;
    /**
     * Defaults used until the file supplies a value; a field whose key never appears keeps its
     * default.
     */
    private static final int DEFAULT_MAX_SAMPLES = 40;
    private static final float DEFAULT_MAX_ATTENUATION_DB = 48.0f;
    private static final float DEFAULT_MAX_HF_CUT_DB = 60.0f;
    private static final int DEFAULT_NEIGHBOR_SMOOTHING_PASSES = 1;
    private static final float DEFAULT_NEIGHBOR_SMOOTHING_BLEND = 0.55f;
    private static final float DEFAULT_VOLUME_ATTENUATION_MIX = 0.0f;
    private static final float DEFAULT_OCCLUSION_REVERB_GAIN = 0.35f;
    private static final float DEFAULT_OCCLUSION_REVERB_GAINHF = 0.2f;
    private static final float DEFAULT_OCCLUSION_THICKNESS_THRESHOLD_BLOCKS = 2.0f;

    private final Path paramsPath;

    private int reloadTickCounter;
    /**
     * Long.MIN_VALUE matches no real timestamp; because the constructor's load does not record the
     * time, the first timed check reads the file again, silently when nothing changed.
     */
    private long lastModifiedMillis = Long.MIN_VALUE;

    /**
     * After a file load each value below lies in the range reloadNow clamps it to, e.g.
     * raycastIntervalTicks 1..40, smooth 0.01..1, epsilon 0.0001..0.1, maxSamples 4..200 and
     * occlusionThicknessThresholdBlocks 0.25..8; the defaults already sit inside those ranges.
     */
    private boolean enabled = DEFAULT_ENABLED;
    private int raycastIntervalTicks = DEFAULT_RAYCAST_INTERVAL_TICKS;
    private float clearGain = DEFAULT_CLEAR_GAIN;
    private float clearGainHf = DEFAULT_CLEAR_GAIN_HF;
    private float obstructedGain = DEFAULT_OBSTRUCTED_GAIN;
    private float obstructedGainHf = DEFAULT_OBSTRUCTED_GAIN_HF;
    private float smooth = DEFAULT_SMOOTH;
    private float epsilon = DEFAULT_EPSILON;
    private float stepBlocks = DEFAULT_STEP_BLOCKS;
    private int maxSamples = DEFAULT_MAX_SAMPLES;
    private float maxAttenuationDb = DEFAULT_MAX_ATTENUATION_DB;
    private float maxHfCutDb = DEFAULT_MAX_HF_CUT_DB;
    private int neighborSmoothingPasses = DEFAULT_NEIGHBOR_SMOOTHING_PASSES;
    private float neighborSmoothingBlend = DEFAULT_NEIGHBOR_SMOOTHING_BLEND;
    private float volumeAttenuationMix = DEFAULT_VOLUME_ATTENUATION_MIX;
    private float occlusionReverbGain = DEFAULT_OCCLUSION_REVERB_GAIN;
    private float occlusionReverbGainHf = DEFAULT_OCCLUSION_REVERB_GAINHF;
    private float occlusionThicknessThresholdBlocks = DEFAULT_OCCLUSION_THICKNESS_THRESHOLD_BLOCKS;

    ObstructionTuning() {
        paramsPath = resolveParamsPath();
        // If no file is found, paramsPath stays null and the defaults hold for this instance's
        // whole life; onClientTick does not search again.
        if (paramsPath == null) {
            DorrilorMod.LOGGER.info("[Dorrilor/Obstruction] params.txt not found, defaults in use.");
            return;
        }
        reloadNow(true);
    }

    int raycastIntervalTicks() {
        return raycastIntervalTicks;
    }

    boolean enabled() {
        return enabled;
    }

    float clearGain() {
        return clearGain;
    }

    float clearGainHf() {
        return clearGainHf;
    }

    float obstructedGain() {
        return obstructedGain;
    }

    float obstructedGainHf() {
        return obstructedGainHf;
    }

    float smooth() {
        return smooth;
    }

    float epsilon() {
        return epsilon;
    }

    float stepBlocks() {
        return stepBlocks;
    }

    int maxSamples() {
        return maxSamples;
    }

    float maxAttenuationDb() {
        return maxAttenuationDb;
    }

    float maxHfCutDb() {
        return maxHfCutDb;
    }

    int neighborSmoothingPasses() {
        return neighborSmoothingPasses;
    }

    float neighborSmoothingBlend() {
        return neighborSmoothingBlend;
    }

    float volumeAttenuationMix() {
        return volumeAttenuationMix;
    }

    float occlusionReverbGain() {
        return occlusionReverbGain;
    }

    float occlusionReverbGainHf() {
        return occlusionReverbGainHf;
    }

    float occlusionThicknessThresholdBlocks() {
        return occlusionThicknessThresholdBlocks;
    }

    void onClientTick() {
        if (paramsPath == null) {
            return;
        }

        reloadTickCounter++;
        // On the 20th, 40th and 60th calls the file time is checked; every other call returns at
        // once.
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
            reloadNow(false);
            // Because reloadNow handles its own errors, the timestamp is recorded even after a
            // failed read, and the file is not retried until its time changes again.
            lastModifiedMillis = modified;
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Obstruction] Failed to check params.txt: {}", e.getMessage());
        }
    }

    private void reloadNow(boolean startup) {
        try {
            // A file that has vanished since the path was resolved leaves every value as it is.
            if (!Files.exists(paramsPath)) {
                return;
            }
            List<String> lines = Files.readAllLines(paramsPath, StandardCharsets.UTF_8);
            Map<String, String> map = parseKeyValues(lines);

            // Three alias keys are tried in order; parseBoolean lets a bad value on one alias fall
            // through to the next.
            boolean newEnabled = parseBoolean(
                    map,
                    enabled,
                    "obstruction",
                    "obstruction_enabled",
                    "obstruction_enable");

            // Integer keys must be whole numbers: '5.0' fails Integer.parseInt and keeps the
            // current value, while 100 is clamped to 40.
            int newRaycastInterval = parseInt(
                    map,
                    "obstruction_raycast_interval_ticks",
                    raycastIntervalTicks,
                    1,
                    40);

            float newClearGain = parseFloat(map, "obstruction_clear_gain", clearGain, 0.0f, 1.0f);
            float newClearGainHf = parseFloat(map, "obstruction_clear_gainhf", clearGainHf, 0.0f, 1.0f);
            float newObstructedGain = parseFloat(map, "obstruction_obstructed_gain", obstructedGain, 0.0f, 1.0f);
            float newObstructedGainHf = parseFloat(map, "obstruction_obstructed_gainhf", obstructedGainHf, 0.0f, 1.0f);
            // smooth has a floor of 0.01 and epsilon a floor of 0.0001, so neither can be set to
            // zero from the file.
            float newSmooth = parseFloat(map, "obstruction_smooth", smooth, 0.01f, 1.0f);
            float newEpsilon = parseFloat(map, "obstruction_epsilon", epsilon, 0.0001f, 0.1f);
            float newStep = parseFloat(map, "obstruction_step_blocks", stepBlocks, 0.1f, 2.0f);
            int newMaxS = parseInt(map, "obstruction_max_samples", maxSamples, 4, 200);
            float newMaxAtt = parseFloat(map, "obstruction_max_attenuation_db", maxAttenuationDb, 0.0f, 96.0f);
            float newMaxHf = parseFloat(map, "obstruction_max_hfcut_db", maxHfCutDb, 0.0f, 96.0f);
            int newNeighborPasses = parseInt(
                    map,
                    "obstruction_neighbor_smoothing_passes",
                    neighborSmoothingPasses,
                    0,
                    4);
            float newNeighborBlend = parseFloat(
                    map,
                    "obstruction_neighbor_smoothing_blend",
                    neighborSmoothingBlend,
                    0.0f,
                    1.0f);
            float newVolumeMix = parseFloat(
                    map,
                    "obstruction_volume_attenuation_mix",
                    volumeAttenuationMix,
                    0.0f,
                    1.0f);
            // The short key is read second, with the long key's result as its fallback, so it wins
            // when both are present: obstruction_volume_attenuation_mix 0.3 together with
            // obstruction_volume_mix 0.8 gives 0.8.
            newVolumeMix = parseFloat(map, "obstruction_volume_mix", newVolumeMix, 0.0f, 1.0f);
            float newOccGain = parseFloat(map, "occlusion_reverb_gain", occlusionReverbGain, 0.0f, 1.0f);
            float newOccGainHf = parseFloat(map, "occlusion_reverb_gainhf", occlusionReverbGainHf, 0.0f, 1.0f);
            float newOccThickness = parseFloat(
                    map,
                    "occlusion_thickness_threshold_blocks",
                    occlusionThicknessThresholdBlocks,
                    0.25f,
                    8.0f);

            // Floats count as changed only when they move by more than 0.0001, and ints on any
            // difference; the result only decides whether to log, since every field is assigned
            // either way.
            boolean changed = newEnabled != enabled
                    || newRaycastInterval != raycastIntervalTicks
                    || Math.abs(newClearGain - clearGain) > 0.0001f
                    || Math.abs(newClearGainHf - clearGainHf) > 0.0001f
                    || Math.abs(newObstructedGain - obstructedGain) > 0.0001f
                    || Math.abs(newObstructedGainHf - obstructedGainHf) > 0.0001f
                    || Math.abs(newSmooth - smooth) > 0.0001f
                    || Math.abs(newEpsilon - epsilon) > 0.0001f
                    || Math.abs(newStep - stepBlocks) > 0.0001f
                    || newMaxS != maxSamples
                    || Math.abs(newMaxAtt - maxAttenuationDb) > 0.0001f
                    || Math.abs(newMaxHf - maxHfCutDb) > 0.0001f
                    || newNeighborPasses != neighborSmoothingPasses
                    || Math.abs(newNeighborBlend - neighborSmoothingBlend) > 0.0001f
                    || Math.abs(newVolumeMix - volumeAttenuationMix) > 0.0001f
                    || Math.abs(newOccGain - occlusionReverbGain) > 0.0001f
                    || Math.abs(newOccGainHf - occlusionReverbGainHf) > 0.0001f
                    || Math.abs(newOccThickness - occlusionThicknessThresholdBlocks) > 0.0001f;

            // Assignment happens after all parsing, so an exception partway through reading leaves
            // the whole previous set in place.
            enabled = newEnabled;
            raycastIntervalTicks = newRaycastInterval;
            clearGain = newClearGain;
            clearGainHf = newClearGainHf;
            obstructedGain = newObstructedGain;
            obstructedGainHf = newObstructedGainHf;
            smooth = newSmooth;
            epsilon = newEpsilon;
            stepBlocks = newStep;
            maxSamples = newMaxS;
            maxAttenuationDb = newMaxAtt;
            maxHfCutDb = newMaxHf;
            neighborSmoothingPasses = newNeighborPasses;
            neighborSmoothingBlend = newNeighborBlend;
            volumeAttenuationMix = newVolumeMix;
            occlusionReverbGain = newOccGain;
            occlusionReverbGainHf = newOccGainHf;
            occlusionThicknessThresholdBlocks = newOccThickness;

            if (changed) {
                // The message lists most fields but not all; a change to step size, sample count
                // or the dB limits still sets changed and prints this line without showing those
                // values.
                DorrilorMod.LOGGER.info(
                        "[Dorrilor/Obstruction] {} params: enabled={} interval={} clear={}/{} obstructed={}/{} smooth={} eps={} nbrPass={} nbrBlend={} volMix={} occSend={}/{} occThick={}",
                        startup ? "Loaded" : "Reloaded",
                        enabled,
                        raycastIntervalTicks,
                        clearGain,
                        clearGainHf,
                        obstructedGain,
                        obstructedGainHf,
                        smooth,
                        epsilon,
                        neighborSmoothingPasses,
                        neighborSmoothingBlend,
                        volumeAttenuationMix,
                        occlusionReverbGain,
                        occlusionReverbGainHf,
                        occlusionThicknessThresholdBlocks);
            }
        } catch (Exception e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Obstruction] Failed to load params.txt: {}", e.getMessage());
        }
    }

    /**
     * Uses the same format as the near-field parser: it splits at the first colon, lower-cases the
     * key, strips a trailing '#' comment and drops empty values. A key repeated later in the file
     * overwrites the earlier one, and values keep their case.
     */
    private static Map<String, String> parseKeyValues(List<String> lines) {
        Map<String, String> map = new HashMap<>();
        for (String line : lines) {
            String raw = line.trim();
            if (raw.isEmpty() || raw.startsWith("#")) {
                continue;
            }
            int idx = raw.indexOf(':');
            // idx <= 0 rejects a line with nothing before the colon, and idx at the last character
            // rejects a line with nothing after it.
            if (idx <= 0 || idx >= raw.length() - 1) {
                continue;
            }
            String key = raw.substring(0, idx).trim().toLowerCase(Locale.ROOT);
            String value = raw.substring(idx + 1).trim();

            // Any '#' ends the value, so 'obstruction_smooth: 0.3 # slower' yields 0.3.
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

    private static int parseInt(Map<String, String> map, String key, int current, int min, int max) {
        String v = map.get(key);
        if (v == null) {
            return current;
        }
        try {
            int parsed = Integer.parseInt(v);
            // Clamped, not rejected: -3 for obstruction_max_samples becomes 4.
            return Math.max(min, Math.min(max, parsed));
        } catch (NumberFormatException nfe) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Obstruction] Invalid int for {}: {}", key, v);
            return current;
        }
    }

    private static float parseFloat(Map<String, String> map, String key, float current, float min, float max) {
        String v = map.get(key);
        if (v == null) {
            return current;
        }
        try {
            float parsed = Float.parseFloat(v);
            // Out-of-range values are pinned to the nearest bound, e.g. obstruction_clear_gain 1.5
            // becomes 1.0.
            return Math.max(min, Math.min(max, parsed));
        } catch (NumberFormatException nfe) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Obstruction] Invalid float for {}: {}", key, v);
            return current;
        }
    }

    /**
     * Returns the first alias whose value is a recognized word, ignoring case; an unrecognized
     * value is logged and the next alias is tried. For 'obstruction: maybe' and
     * 'obstruction_enabled: off' it warns about the first and returns false, and with no usable
     * alias it keeps the current value.
     */
    private static boolean parseBoolean(Map<String, String> map, boolean current, String... keys) {
        for (String key : keys) {
            String v = map.get(key);
            if (v == null) {
                continue;
            }
            String normalized = v.trim().toLowerCase(Locale.ROOT);
            if (normalized.equals("true")
                    || normalized.equals("1")
                    || normalized.equals("yes")
                    || normalized.equals("on")) {
                return true;
            }
            if (normalized.equals("false")
                    || normalized.equals("0")
                    || normalized.equals("no")
                    || normalized.equals("off")) {
                return false;
            }
            DorrilorMod.LOGGER.warn("[Dorrilor/Obstruction] Invalid boolean for {}: {}", key, v);
        }
        return current;
    }

    private static Path resolveParamsPath() {
        String explicit = System.getProperty("dorrilor.params.path");
        if (explicit != null && !explicit.isBlank()) {
            // An explicit path that does not exist is ignored, and the directory search below runs
            // instead.
            Path p = Paths.get(explicit).toAbsolutePath().normalize();
            if (Files.exists(p)) {
                return p;
            }
        }

        Path cursor = Paths.get("").toAbsolutePath().normalize();
        // Checks the working directory and up to seven parents, at each level preferring the agent
        // subfolder's params.txt over one directly in that directory; returns null if all eight
        // levels miss.
        for (int i = 0; i < 8 && cursor != null; i++) {
            Path siblingAgent = cursor.resolve("SpotifyJukeboxAgent").resolve("params.txt");
            if (Files.exists(siblingAgent)) {
                return siblingAgent;
            }
            Path local = cursor.resolve("params.txt");
            if (Files.exists(local)) {
                return local;
            }
            cursor = cursor.getParent();
        }
        return null;
    }
}
