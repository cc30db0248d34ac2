/*
 * Streams decoded PCM for one fixed block position into OpenAL and shapes it every tick by its
 * surroundings. feed() posts each frame to the executor from class_310.method_1551(), where
 * queueBuffers uploads it to a spatial mono source and, for two-channel frames, also to a
 * listener-relative stereo source. onClientTick recomputes targets for gain and high-frequency
 * gain from path obstruction, radius falloff, air absorption, listener cone and listener medium,
 * runs the periodic room scan for reverb, then posts smoothFilterOnRenderThread, which eases the
 * live values toward the targets and writes them to the sources, the EFX low-pass filters and the
 * reverb effect slot. ensureStarted must come first, because every public entry point except
 * getPos and updateListenerVelocity returns early until then, and stop releases all OpenAL objects
 * and resets state so the player can be started again. OpenAL handles hold 0 when absent, and each
 * AL step checks for that before it acts.
 */
package com.dorrilor.mod.audio;

import com.dorrilor.mod.DorrilorMod;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5636;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;
import org.lwjgl.openal.SOFTSourceSpatialize;

public class SpatialAudioPlayer {
    /**
     * Every mono and stereo buffer is uploaded at this rate, so a frame decoded at another rate
     * would play at the wrong speed and pitch.
     */
    private static final int SAMPLE_RATE = 48_000;
    /**
     * These tuning objects are static and shared by every player; onClientTick advances all of
     * them except LISTEN_TUNING and DOPPLER_TUNING, and updateListenerVelocity advances
     * DOPPLER_TUNING.
     */
    private static final ObstructionTuning OBSTRUCTION_TUNING = new ObstructionTuning();
    private static final ReverbTuning REVERB_TUNING = new ReverbTuning();
    private static final VisualizerTuning VISUALIZER_TUNING = VisualizerTuning.getInstance();
    private static final ListenTuning LISTEN_TUNING = ListenTuning.getInstance();
    private static final AirAbsorptionTuning AIR_ABSORPTION_TUNING = new AirAbsorptionTuning();
    private static final UnderwaterTuning UNDERWATER_TUNING = new UnderwaterTuning();
    private static final MaterialsTuning MATERIALS_TUNING = MaterialsTuning.getInstance();
    private static final NearFieldTuning NEARFIELD_TUNING = NearFieldTuning.getInstance();
    private static final HrtfTuning HRTF_TUNING = HrtfTuning.getInstance();
    private static final ListenerConeTuning LISTENER_CONE_TUNING = ListenerConeTuning.getInstance();
    private static final DopplerTuning DOPPLER_TUNING = DopplerTuning.getInstance();
    /**
     * Used only by RoomAcoustics.DEFAULT, the result of a room scan when field_1687 or field_1724
     * is null.
     */
    private static final float DEFAULT_ROOM_SCAN_MAX_DISTANCE = 12f;
    /**
     * The mono source starts silent, and the smoothing in smoothFilterOnRenderThread fades it up
     * toward targetGain, so playback begins without a jump.
     */
    private static final float STARTUP_SOURCE_GAIN = 0.0f;
    /**
     * Curvature of the radius falloff: with 8, a listener halfway to the radius gets
     * log(1+4)/log(1+8) = 0.73 of the drop, so gain is already down to about 0.27.
     */
    private static final float RADIUS_ATTENUATION_LOG_SHAPE = 8.0f;

    /**
     * The wet reverb gain is taken from this range by wetMix and then scaled by the intensity
     * tuning; a wetMix of 0.5 at intensity 1 gives 0.455.
     */
    private static final float REVERB_WET_GAIN_MIN = 0.06f;
    private static final float REVERB_WET_GAIN_MAX = 0.85f;

    /**
     * Two seconds; this one window decides both whether stereo frames still count as recent and
     * whether isActivelyPlaying reports true.
     */
    private static final long STEREO_FRAME_TIMEOUT_NS = 2_000_000_000L;
    /**
     * A tick slower than 2 ms is logged, and after a warning another is held off for 100 ticks.
     */
    private static final long PERF_WARN_THRESHOLD_NS = 2_000_000L;
    private static final int PERF_WARN_COOLDOWN_TICKS = 100;
    /**
     * Looked up by reflection and null when AL11 has no such method; bindAuxiliaryEffectToSlot
     * then uses the EXTEfx call.
     */
    private static final Method AL11_AUX_SLOTI_METHOD = resolveAl11AuxiliaryEffectSlotiMethod();
    /**
     * The first three-argument alEffectfv overload on EXTEfx, or null; setEffectVectorIfSupported
     * picks its argument type at call time.
     */
    private static final Method AL_EFFECTFV_METHOD = resolveAlEffectfvMethod();
    private static final int AUX_SEND_FILTER_PARAM = EXTEfx.AL_AUXILIARY_SEND_FILTER;
    /**
     * Read by field name from AL10 and -1 when absent, in which case the stereo source is left at
     * the default instead of being made listener-relative.
     */
    private static final int AL_SOURCE_RELATIVE_PARAM = resolveAlEnum("AL_SOURCE_RELATIVE");
    private static final int AL_SOURCE_SPATIALIZE_SOFT_PARAM = SOFTSourceSpatialize.AL_SOURCE_SPATIALIZE_SOFT;
    // EAX reverb enums, resolved at runtime by name
    private static int AL_EFFECT_EAXREVERB_PARAM = -1;
    /**
     * Each of these enum values stays -1 until ensureEaxEnumsResolvedOnRenderThread fills it, and
     * a value of 0 or below makes the matching EAX setter skip that parameter.
     */
    private static int AL_EAXREVERB_DENSITY_PARAM = -1;
    private static int AL_EAXREVERB_DIFFUSION_PARAM = -1;
    private static int AL_EAXREVERB_GAIN_PARAM = -1;
    private static int AL_EAXREVERB_GAINHF_PARAM = -1;
    private static int AL_EAXREVERB_DECAY_TIME_PARAM = -1;
    private static int AL_EAXREVERB_DECAY_HFRATIO_PARAM = -1;
    private static int AL_EAXREVERB_DECAY_LFRATIO_PARAM = -1;
    private static int AL_EAXREVERB_REFLECTIONS_GAIN_PARAM = -1;
    private static int AL_EAXREVERB_REFLECTIONS_DELAY_PARAM = -1;
    private static int AL_EAXREVERB_REFLECTIONS_PAN_PARAM = -1;
    private static int AL_EAXREVERB_LATE_REVERB_GAIN_PARAM = -1;
    private static int AL_EAXREVERB_LATE_REVERB_DELAY_PARAM = -1;
    private static int AL_EAXREVERB_LATE_REVERB_PAN_PARAM = -1;
    private static int AL_EAXREVERB_ECHO_TIME_PARAM = -1;
    private static int AL_EAXREVERB_ECHO_DEPTH_PARAM = -1;
    private static int AL_EAXREVERB_AIR_ABSORPTION_GAINHF_PARAM = -1;
    private static int AL_EAXREVERB_HFREFERENCE_PARAM = -1;
    /**
     * Set once all names have been looked up, so the reflective lookups run once per class load
     * even with many players.
     */
    private static boolean EAX_ENUMS_RESOLVED = false;

    /**
     * The block position this player sounds from; the point at its coordinates plus 0.5 on each
     * axis is used by all the distance, ray and room calculations below.
     */
    private final class_2338 pos;
    /**
     * OpenAL names for this player's objects; 0 means not created or already released, and every
     * render-thread method checks for 0 before touching the object.
     */
    private int sourceId = 0;
    private int stereoSourceId = 0;
    private int lowpassFilterId = 0;
    private int occlusionSendFilterId = 0;
    private int reverbEffectId = 0;
    private int reverbAuxSlotId = 0;
    /**
     * True only after the EFX extension check and filter creation both succeeded; stop resets it
     * so a restart checks again.
     */
    private boolean efxAvailable = false;

    /**
     * Tracks whether the source spatialize flag is currently on, so smoothFilterOnRenderThread
     * only calls OpenAL when the wanted state changes.
     */
    private boolean hrtfSpatializeActive = false;
    /**
     * Chooses which parameter set applyReverbEffectParametersOnRenderThread writes; it is true
     * only when the EAXREVERB effect type was set without error.
     */
    private boolean reverbUsingEax = false;
    /**
     * Result of the three-ray thickness test in computeOcclusionState; while true, the reverb send
     * passes through occlusionSendFilterId.
     */
    private boolean occlusionActive = false;
    private boolean lastOcclusionActive = false;
    /**
     * Set by ensureStarted before the source exists and cleared only at the end of the stop task.
     */
    private boolean started = false;
    /**
     * Whether alSourcePlay has been issued yet; after that, queueBuffers restarts the source only
     * when it has stopped.
     */
    private boolean playing = false;
    private boolean stereoPlaying = false;
    /**
     * Counts ticks between obstruction raycasts; reset to 0 whenever obstruction is turned off.
     */
    private int tickCounter = 0;
    private int roomScanTickCounter = 0;
    private int perfWarnCooldownTicks = 0;
    /**
     * While false, the next tick with reverb on scans the room at once instead of waiting for
     * scanIntervalTicks.
     */
    private boolean firstScanCompleted = false;
    private boolean reverbSourceAttached = false;
    /**
     * Set when reverb is switched on but the listener is in water; the render-thread update reads
     * it to detach the send.
     */
    private boolean reverbSuppressedByWater = false;

    /**
     * The filter last passed with the aux send; comparing against it avoids resending the same
     * routing every tick.
     */
    private int lastAppliedSendFilterId = 0;

    /**
     * Counts smoothing passes so the effect is rebound to its slot only every fifth pass.
     */
    private int slotSyncTickCounter = 0;

    /**
     * Volatile because feed may write these from one thread while getVisualizerLevel and
     * isActivelyPlaying read them from another.
     */
    private volatile float visualizerLevel = 0.0f;
    private volatile long lastPcmAtNanos = 0L;
    /**
     * Remember the previous enabled states so a change can be logged once.
     */
    private boolean lastObstructionEnabled = true;
    private boolean lastReverbEnabled = true;
    /**
     * Obstruction result only: the clear gains, or the gains after the latest path raycast.
     */
    private float basePathGain;
    private float basePathGainHf;
    /**
     * Final per-tick targets after all factors; the current values chase them each time
     * smoothFilterOnRenderThread runs.
     */
    private float targetGain;
    private float targetGainHf;
    private float currentGain;
    private float currentGainHf;
    private float targetStereoGain;
    private float currentStereoGain;
    /**
     * Time of the last two-channel frame; 0 until one arrives, which makes the stereo mix 0.
     */
    private long lastStereoFrameAtNanos = 0L;

    /**
     * Medium factors eased toward getTargetMediumFactors each tick, so entering or leaving water
     * fades rather than snaps.
     */
    private float currentMediumGain = 1.0f;
    private float currentMediumGainHf = 1.0f;

    /**
     * Reverb targets, written by updateReverbTargets after room scans or by applyDryReverbTargets;
     * only decay, HF gain and wet gain have smoothed current copies, and the rest are sent to the
     * effect as they are.
     */
    private float targetReverbDecayTime = 1.2f;
    private float targetReverbGainHf = 0.85f;
    private float targetReverbDensity = 0.80f;
    private float targetReverbDiffusion = 0.80f;
    private float targetReverbGain = 0.32f;
    private float targetEaxReflectionsGain = 0.05f;
    private float targetEaxReflectionsDelay = 0.007f;
    private float targetEaxLateReverbGain = 0.40f;
    private float targetEaxLateReverbDelay = 0.015f;
    private float targetEaxEchoTime = 0.15f;
    private float targetEaxEchoDepth = 0.0f;
    private float targetEaxAirAbsorptionGainHf = 0.994f;
    private float targetEaxDecayHfRatio = 1.0f;
    private float targetEaxDecayLfRatio = 1.0f;
    private float targetEaxReflectionsPanX = 0.0f;
    private float targetEaxReflectionsPanY = 0.0f;
    private float targetEaxReflectionsPanZ = 0.0f;
    private float targetEaxLatePanX = 0.0f;
    private float targetEaxLatePanY = 0.0f;
    private float targetEaxLatePanZ = 0.0f;
    /**
     * Smoothed reverb values, initialised to the targets so the first effect write matches the
     * defaults.
     */
    private float currentReverbDecayTime = targetReverbDecayTime;
    private float currentReverbGainHf = targetReverbGainHf;
    private float currentReverbGain = targetReverbGain;

    /**
     * Starts with the clear-path gains as targets but with the live gain at 0, so the first ticks
     * ramp the mono source up.
     */
    public SpatialAudioPlayer(class_2338 pos) {
        this.pos = pos.method_10062();
        float clearGain = OBSTRUCTION_TUNING.clearGain();
        float clearGainHf = OBSTRUCTION_TUNING.clearGainHf();
        this.basePathGain = clearGain;
        this.basePathGainHf = clearGainHf;
        this.targetGain = clearGain;
        this.targetGainHf = clearGainHf;
        this.currentGain = STARTUP_SOURCE_GAIN;
        this.currentGainHf = clearGainHf;
        this.lastReverbEnabled = REVERB_TUNING.enabled();
    }

    /**
     * Returns at once on repeat calls; the OpenAL objects are created later on the executor
     * thread, so sourceId stays 0 until then and queueBuffers and smoothFilterOnRenderThread do
     * nothing before it.
     */
    public void ensureStarted() {
        if (started) return;
        started = true;
        class_310.method_1551().execute(this::initSourceOnRenderThread);
    }

    /**
     * Creates and configures both sources, then spatialization, filters and reverb in that order,
     * since each later step needs sourceId; any exception stops the chain and leaves the handles
     * created so far.
     */
    private void initSourceOnRenderThread() {
        try {
            sourceId = AL10.alGenSources();
            AL10.alSourcef(sourceId, AL10.AL_PITCH, 1.0f);
            AL10.alSourcef(sourceId, AL10.AL_GAIN, currentGain);
            // The mono source sits at the block centre, matching the point used for distance and
            // rays.
            AL10.alSource3f(sourceId, AL10.AL_POSITION, pos.method_10263() + 0.5f, pos.method_10264() + 0.5f, pos.method_10260() + 0.5f);
            AL10.alSource3f(sourceId, AL10.AL_VELOCITY, 0f, 0f, 0f);
            AL10.alSourcei(sourceId, AL10.AL_LOOPING, 0);
            AL10.alSourcef(sourceId, AL10.AL_REFERENCE_DISTANCE, 1.0f);
            // Rolloff 0 turns off OpenAL's own distance attenuation; distance loss comes only from
            // getRadiusLogAttenuation and air absorption in onClientTick.
            AL10.alSourcef(sourceId, AL10.AL_MAX_DISTANCE, LISTEN_TUNING.listenRadiusBlocks());
            AL10.alSourcef(sourceId, AL10.AL_ROLLOFF_FACTOR, 0f);

            // The stereo source starts at gain 0 and is driven only by targetStereoGain.
            stereoSourceId = AL10.alGenSources();
            AL10.alSourcef(stereoSourceId, AL10.AL_PITCH, 1.0f);
            AL10.alSourcef(stereoSourceId, AL10.AL_GAIN, 0.0f);
            AL10.alSource3f(stereoSourceId, AL10.AL_POSITION, 0f, 0f, 0f);
            AL10.alSource3f(stereoSourceId, AL10.AL_VELOCITY, 0f, 0f, 0f);
            AL10.alSourcei(stereoSourceId, AL10.AL_LOOPING, 0);
            // Without the enum the stereo source keeps the default mode, so its position at the
            // origin is then an absolute point.
            if (AL_SOURCE_RELATIVE_PARAM != -1) {
                AL10.alSourcei(stereoSourceId, AL_SOURCE_RELATIVE_PARAM, AL10.AL_TRUE);
            }
            // Stereo source is listener-relative, without rolloff and without filters.
            AL10.alSourcef(stereoSourceId, AL10.AL_ROLLOFF_FACTOR, 0f);

            // Spatialization, then EFX filters and reverb; the filter init attaches to sourceId,
            // so both sources must exist first.
            enableSpatializeIfAvailable();
            initObstructionFilterOnRenderThread();
            DorrilorMod.LOGGER.info("[Dorrilor/AL] Sources mono={} stereo={} spawned at {}", sourceId, stereoSourceId, pos);
        } catch (Throwable t) {
            DorrilorMod.LOGGER.error("[Dorrilor/AL] Failed to create source", t);
        }
    }

    /**
     * Turns the soft spatialize flag on only if HRTF tuning is enabled, the source exists, the
     * enum is known and the driver reports the extension; any other outcome leaves
     * hrtfSpatializeActive false.
     */
    private void enableSpatializeIfAvailable() {
        hrtfSpatializeActive = false;
        if (!HRTF_TUNING.enabled()) return;
        if (sourceId == 0) return;
        if (AL_SOURCE_SPATIALIZE_SOFT_PARAM == -1) return;
        boolean sourceSpatializeExt = AL10.alIsExtensionPresent("AL_SOFT_source_spatialize");
        if (!sourceSpatializeExt) return;
        try {
            AL10.alSourcei(sourceId, AL_SOURCE_SPATIALIZE_SOFT_PARAM, AL10.AL_TRUE);
            hrtfSpatializeActive = true;
            DorrilorMod.LOGGER.info("[Dorrilor/HRTF] Source spatialization enabled (SOFT_source_spatialize)");
        } catch (Throwable t) {
            hrtfSpatializeActive = false;
            DorrilorMod.LOGGER.warn("[Dorrilor/HRTF] Failed to enable source spatialization: {}", t.getMessage());
        }
    }

    /**
     * EFX counts as present if either the AL or the ALC extension string is reported; without it,
     * obstruction works through source gain alone and no reverb is created.
     */
    private void initObstructionFilterOnRenderThread() {
        boolean alExtEfx = AL10.alIsExtensionPresent("AL_EXT_EFX");
        boolean alcExtEfx = false;
        long context = ALC10.alcGetCurrentContext();
        // The ALC check needs a current context and its device; with neither, only the AL check
        // decides.
        if (context != 0L) {
            long device = ALC10.alcGetContextsDevice(context);
            if (device != 0L) {
                alcExtEfx = ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX");
            }
        }
        efxAvailable = alExtEfx || alcExtEfx;
        DorrilorMod.LOGGER.info("[Dorrilor/AL] EFX support check: ALC_EXT_EFX={} AL_EXT_EFX={}", alcExtEfx, alExtEfx);
        if (!efxAvailable) {
            DorrilorMod.LOGGER.warn("[Dorrilor/AL] EFX unavailable. Using gain-only obstruction fallback.");
            return;
        }

        try {
            // The direct-path low-pass filter is attached right away so the mono source is
            // filtered from its first buffer.
            lowpassFilterId = EXTEfx.alGenFilters();
            EXTEfx.alFilteri(lowpassFilterId, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
            // Seeded with the startup gain; smoothFilterOnRenderThread later fixes the filter gain
            // at 1 and writes only the HF ratio.
            EXTEfx.alFilterf(lowpassFilterId, EXTEfx.AL_LOWPASS_GAIN, currentGain);
            EXTEfx.alFilterf(lowpassFilterId, EXTEfx.AL_LOWPASS_GAINHF, currentGainHf);
            AL10.alSourcei(sourceId, EXTEfx.AL_DIRECT_FILTER, lowpassFilterId);

            // Second low-pass for the reverb send, attached only while occlusionActive is true.
            occlusionSendFilterId = EXTEfx.alGenFilters();
            EXTEfx.alFilteri(occlusionSendFilterId, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
            EXTEfx.alFilterf(occlusionSendFilterId, EXTEfx.AL_LOWPASS_GAIN, OBSTRUCTION_TUNING.occlusionReverbGain());
            EXTEfx.alFilterf(occlusionSendFilterId, EXTEfx.AL_LOWPASS_GAINHF, OBSTRUCTION_TUNING.occlusionReverbGainHf());
            DorrilorMod.LOGGER.info("[Dorrilor/AL] EFX low-pass filter {} attached to source {}", lowpassFilterId, sourceId);
            // Reverb is built only after both filters succeed; failures inside it are handled
            // there and do not undo the filters.
            initReverbOnRenderThread();
        } catch (Throwable t) {
            // Any failure leaves no EFX, so later steps take the gain-only path.
            efxAvailable = false;
            lowpassFilterId = 0;
            occlusionSendFilterId = 0;
            DorrilorMod.LOGGER.warn("[Dorrilor/AL] EFX low-pass unavailable, obstruction disabled: {}", t.getMessage());
        }
    }

    /**
     * Builds the reverb effect and its slot, checking alGetError after each stage; on a failed
     * stage the objects made so far are deleted and both ids reset to 0, which keeps reverb off
     * for this run.
     */
    private void initReverbOnRenderThread() {
        try {
            // Clears any stale error so the next check only reflects alGenEffects.
            AL10.alGetError();
            reverbEffectId = EXTEfx.alGenEffects();
            int err = AL10.alGetError();
            if (err != AL10.AL_NO_ERROR || reverbEffectId == 0) {
                DorrilorMod.LOGGER.warn("[Dorrilor/Reverb] alGenEffects failed (err=0x{}, id={})", Integer.toHexString(err), reverbEffectId);
                reverbEffectId = 0;
                return;
            }

            boolean eaxRequested = REVERB_TUNING.eaxReverbEnabled();
            boolean eaxSupported = isEaxUsable();
            // EAX reverb is used only when both requested by tuning and usable by this driver;
            // otherwise the standard reverb type is set.
            reverbUsingEax = eaxRequested && eaxSupported;
            if (reverbUsingEax) {
                EXTEfx.alEffecti(reverbEffectId, EXTEfx.AL_EFFECT_TYPE, AL_EFFECT_EAXREVERB_PARAM);
                // A rejected EAX type falls back to standard reverb on the same effect object
                // instead of failing the whole init.
                if (AL10.alGetError() != AL10.AL_NO_ERROR) {
                    DorrilorMod.LOGGER.warn("[Dorrilor/Reverb] Setting EAXREVERB effect type failed; falling back to AL_EFFECT_REVERB.");
                    reverbUsingEax = false;
                    EXTEfx.alEffecti(reverbEffectId, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
                } else {
                    DorrilorMod.LOGGER.info("[Dorrilor/Reverb] Using AL_EFFECT_EAXREVERB");
                }
            } else {
                EXTEfx.alEffecti(reverbEffectId, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
                if (eaxRequested && !eaxSupported) {
                    DorrilorMod.LOGGER.warn("[Dorrilor/Reverb] EAXREVERB requested but unavailable, falling back to AL_EFFECT_REVERB.");
                } else {
                    DorrilorMod.LOGGER.info("[Dorrilor/Reverb] Using AL_EFFECT_REVERB");
                }
            }
            err = AL10.alGetError();
            if (err != AL10.AL_NO_ERROR) {
                DorrilorMod.LOGGER.warn("[Dorrilor/Reverb] Effect type setup produced error 0x{}", Integer.toHexString(err));
            }
            // Writes the starting parameters before the effect is bound to the slot, so the slot
            // gets a configured effect.
            applyReverbEffectParametersOnRenderThread();

            reverbAuxSlotId = EXTEfx.alGenAuxiliaryEffectSlots();
            err = AL10.alGetError();
            if (err != AL10.AL_NO_ERROR || reverbAuxSlotId == 0) {
                DorrilorMod.LOGGER.warn("[Dorrilor/Reverb] alGenAuxiliaryEffectSlots failed (err=0x{}, id={})", Integer.toHexString(err), reverbAuxSlotId);
                try { EXTEfx.alDeleteEffects(reverbEffectId); } catch (Throwable ignored) {}
                reverbEffectId = 0;
                reverbAuxSlotId = 0;
                return;
            }

            // Slot gain 1 leaves wet level to the effect's own gain parameters.
            EXTEfx.alAuxiliaryEffectSlotf(reverbAuxSlotId, EXTEfx.AL_EFFECTSLOT_GAIN, 1.0f);
            EXTEfx.alAuxiliaryEffectSloti(reverbAuxSlotId, EXTEfx.AL_EFFECTSLOT_AUXILIARY_SEND_AUTO, AL10.AL_TRUE);
            // Clears errors from the slot calls so the check after binding reports only the bind.
            AL10.alGetError();
            bindAuxiliaryEffectToSlot(reverbAuxSlotId, reverbEffectId);
            err = AL10.alGetError();
            if (err != AL10.AL_NO_ERROR) {
                DorrilorMod.LOGGER.warn("[Dorrilor/Reverb] Binding effect to slot failed (err=0x{})", Integer.toHexString(err));
            }
            // The first send state follows the tuning; filter 0 means the send is unfiltered until
            // occlusion asks for the send filter.
            boolean enabled = REVERB_TUNING.enabled();
            if (enabled && sourceId != 0) {
                attachSourceToAuxSlot(sourceId, reverbAuxSlotId, 0);
                reverbSourceAttached = true;
                lastAppliedSendFilterId = 0;
            } else if (sourceId != 0) {
                detachSourceFromAuxSlot(sourceId);
                reverbSourceAttached = false;
                lastAppliedSendFilterId = 0;
            }
            DorrilorMod.LOGGER.info("[Dorrilor/Reverb] Init ok: effect={} slot={} source={} attached={} usingEax={} initialGain={} initialDecay={}s", reverbEffectId, reverbAuxSlotId, sourceId, reverbSourceAttached, reverbUsingEax, targetReverbGain, targetReverbDecayTime);
        } catch (Throwable t) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Reverb] Reverb init failed: {}", t.getMessage());
            if (reverbAuxSlotId != 0) {
                try { EXTEfx.alDeleteAuxiliaryEffectSlots(reverbAuxSlotId); } catch (Throwable ignored) {}
                reverbAuxSlotId = 0;
            }
            if (reverbEffectId != 0) {
                try { EXTEfx.alDeleteEffects(reverbEffectId); } catch (Throwable ignored) {}
                reverbEffectId = 0;
            }
        }
    }

    /**
     * Accepts frames only after ensureStarted; null or empty frames are dropped. The level meter
     * runs on the caller's thread, and the AL upload is posted to the executor.
     */
    public void feed(DecodedAudioFrame frame) {
        if (!started || frame == null || frame.samples() == null || frame.samples().length == 0) return;
        short[] monoPcm;
        short[] stereoPcm = null;

        // Two channels are treated as interleaved left/right; a mono copy goes to the spatial
        // source and the original to the stereo source.
        if (frame.channels() == 2) {
            stereoPcm = frame.samples();
            monoPcm = downmixStereoToMono(stereoPcm);
            lastStereoFrameAtNanos = System.nanoTime();
        } else {
            monoPcm = frame.samples();
        }

        updateVisualizerFromPcm(monoPcm);
        // Effectively final copies so the lambda can capture them.
        final short[] finalMono = monoPcm;
        final short[] finalStereo = stereoPcm;
        class_310.method_1551().execute(() -> queueBuffers(finalMono, finalStereo));
    }

    /**
     * True while PCM has arrived within the last two seconds; lastPcmAtNanos is 0 before any frame
     * and after stop, which yields false.
     */
    public boolean isActivelyPlaying() {
        if (!started) return false;
        long last = lastPcmAtNanos;
        if (last <= 0L) return false;
        long age = System.nanoTime() - last;
        // A negative age is refused as well as one beyond the timeout.
        return age >= 0L && age <= STEREO_FRAME_TIMEOUT_NS;
    }

    /**
     * Clamped on read because visualizerLevel is eased toward a clamped peak but is written
     * unclamped.
     */
    public float getVisualizerLevel() {
        return clamp01(visualizerLevel);
    }

    /**
     * Runs on the executor thread: frees buffers the source has finished, queues one new buffer
     * per frame and keeps the source playing; the stereo source follows the same steps only when
     * the frame had stereo data.
     */
    private void queueBuffers(short[] monoPcm, short[] stereoPcm) {
        if (sourceId == 0) return;
        try {
            // Processed buffers are unqueued and deleted before queuing more, so buffer count
            // grows only with the unplayed backlog.
            int processed = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_PROCESSED);
            while (processed-- > 0) {
                int old = AL10.alSourceUnqueueBuffers(sourceId);
                AL10.alDeleteBuffers(old);
            }

            int bufId = AL10.alGenBuffers();
            ShortBuffer sb = BufferUtils.createShortBuffer(monoPcm.length).put(monoPcm);
            sb.flip();
            AL10.alBufferData(bufId, AL10.AL_FORMAT_MONO16, sb, SAMPLE_RATE);
            AL10.alSourceQueueBuffers(sourceId, bufId);

            // The first buffer starts playback; later, a source that ran dry and stopped is
            // restarted when fresh data arrives.
            if (!playing) {
                AL10.alSourcePlay(sourceId);
                playing = true;
            } else {
                int state = AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE);
                if (state != AL10.AL_PLAYING) {
                    AL10.alSourcePlay(sourceId);
                }
            }

            // Needs at least one full left/right pair; mono frames leave the stereo source silent
            // but its old buffers stay queued.
            if (stereoSourceId != 0 && stereoPcm != null && stereoPcm.length > 1) {
                int stereoProcessed = AL10.alGetSourcei(stereoSourceId, AL10.AL_BUFFERS_PROCESSED);
                while (stereoProcessed-- > 0) {
                    int old = AL10.alSourceUnqueueBuffers(stereoSourceId);
                    AL10.alDeleteBuffers(old);
                }

                int stereoBufId = AL10.alGenBuffers();
                ShortBuffer stereoSb = BufferUtils.createShortBuffer(stereoPcm.length).put(stereoPcm);
                stereoSb.flip();
                AL10.alBufferData(stereoBufId, AL10.AL_FORMAT_STEREO16, stereoSb, SAMPLE_RATE);
                AL10.alSourceQueueBuffers(stereoSourceId, stereoBufId);

                if (!stereoPlaying) {
                    AL10.alSourcePlay(stereoSourceId);
                    stereoPlaying = true;
                } else {
                    int stereoState = AL10.alGetSourcei(stereoSourceId, AL10.AL_SOURCE_STATE);
                    if (stereoState != AL10.AL_PLAYING) {
                        AL10.alSourcePlay(stereoSourceId);
                    }
                }
            }
        } catch (Throwable t) {
            DorrilorMod.LOGGER.error("[Dorrilor/AL] queueBuffers failed", t);
        }
    }

    /**
     * Averages each left/right pair in int arithmetic, so 30000 and 30000 give 30000 with no short
     * overflow; an odd trailing sample is dropped because frames rounds down.
     */
    private static short[] downmixStereoToMono(short[] stereoInterleaved) {
        int frames = stereoInterleaved.length / 2;
        short[] mono = new short[frames];
        for (int i = 0; i < frames; i++) {
            int l = stereoInterleaved[i * 2];
            int r = stereoInterleaved[i * 2 + 1];
            mono[i] = (short) ((l + r) / 2);
        }
        return mono;
    }

    /**
     * Runs per client tick once started: advances tunings, refreshes obstruction on its interval,
     * multiplies all gain factors into targets, updates reverb targets, then posts the smoothing
     * pass. Call order inside matters because later factors multiply the obstruction result.
     */
    public void onClientTick(class_310 client) {
        if (!started) return;
        long tickStartNs = System.nanoTime();
        // Counts down the perf-log cooldown one tick at a time.
        if (perfWarnCooldownTicks > 0) perfWarnCooldownTicks--;
        OBSTRUCTION_TUNING.onClientTick();
        REVERB_TUNING.onClientTick();
        VISUALIZER_TUNING.onClientTick();
        AIR_ABSORPTION_TUNING.onClientTick();
        UNDERWATER_TUNING.onClientTick();
        MATERIALS_TUNING.onClientTick();
        NEARFIELD_TUNING.onClientTick();
        HRTF_TUNING.onClientTick();
        LISTENER_CONE_TUNING.onClientTick();

        boolean obstructionEnabled = OBSTRUCTION_TUNING.enabled();
        boolean reverbEnabled = REVERB_TUNING.enabled();
        ListenerMedium listenerMedium = getListenerMedium(client);
        // Reverb is suppressed while the listener is in water, even with reverb tuning on; the
        // flag lets the render thread tell this apart from reverb being switched off.
        boolean effectiveReverbEnabled = reverbEnabled && listenerMedium != ListenerMedium.WATER;
        reverbSuppressedByWater = !effectiveReverbEnabled && reverbEnabled;

        // With obstruction off, the path is treated as clear and the counters reset, so turning it
        // back on raycasts again after a fresh interval.
        if (!obstructionEnabled) {
            basePathGain = OBSTRUCTION_TUNING.clearGain();
            basePathGainHf = OBSTRUCTION_TUNING.clearGainHf();
            occlusionActive = false;
            lastOcclusionActive = false;
            tickCounter = 0;
        } else {
            tickCounter++;
            // The interval is at least 1; with 4, raycasts run on ticks 4, 8, 12 and so on, and
            // the last result is reused in between.
            int raycastInterval = Math.max(1, OBSTRUCTION_TUNING.raycastIntervalTicks());
            if (tickCounter % raycastInterval == 0) {
                float[] obst = computePathObstruction(client);
                basePathGain = obst[0];
                basePathGainHf = obst[1];
                occlusionActive = computeOcclusionState(client);
                // The path counts as obstructed when gain has dropped more than 0.01 below clear;
                // only then, or after a toggle, is the result logged.
                boolean nowObstructed = basePathGain < (OBSTRUCTION_TUNING.clearGain() - 0.01f);
                if (lastObstructionEnabled != obstructionEnabled || nowObstructed) {
                    DorrilorMod.LOGGER.debug("[Dorrilor/Obstruction] gain={} gainHf={}", basePathGain, basePathGainHf);
                }
                if (occlusionActive != lastOcclusionActive) {
                    DorrilorMod.LOGGER.debug("[Dorrilor/Occlusion] active={}", occlusionActive);
                    lastOcclusionActive = occlusionActive;
                }
            }
        }
        lastObstructionEnabled = obstructionEnabled;

        // Obstruction gives the base; radius, air, cone and medium factors then multiply into
        // broadband and HF separately.
        float computedGain = basePathGain;
        float computedGainHf = basePathGainHf;

        // Scales broadband only; HF is left to air absorption and the other HF factors.
        float radiusAttenuation = getRadiusLogAttenuation(client);
        computedGain *= radiusAttenuation;

        float distance = getListenerDistance(client);
        float airGainHf = computeAirAbsorptionGainHf(distance);
        float airGainLf = computeAirAbsorptionGainLf(distance);
        computedGainHf *= airGainHf;
        computedGain *= airGainLf;

        // With HRTF enabled, directionality comes from position; avoid stacking a coarse cone HF cut.
        if (!hrtfSpatializeActive) {
            computedGainHf *= computeListenerConeHfFactor(client);
        }

        // Underwater-style immersion when listener is in a dense medium.
        float[] mediumTarget = getTargetMediumFactors(listenerMedium);
        // Eases medium factors toward the target each tick; with smooth 0.25, a step from 1 to 0.4
        // moves to 0.85, then about 0.74, and so on.
        float mediumSmooth = UNDERWATER_TUNING.smooth();
        currentMediumGain = lerp(currentMediumGain, mediumTarget[0], mediumSmooth);
        currentMediumGainHf = lerp(currentMediumGainHf, mediumTarget[1], mediumSmooth);
        computedGain *= currentMediumGain;
        computedGainHf *= currentMediumGainHf;

        // Split the gain between the mono and stereo sources by the distance-based mix factor
        boolean hasRecentStereo = (System.nanoTime() - lastStereoFrameAtNanos) <= STEREO_FRAME_TIMEOUT_NS;
        // Stereo gets a share only if a stereo frame arrived within two seconds; with a mix of 0.3
        // and computed gain 0.8, the mono target is 0.56 and the stereo target is 0.8 times 0.3
        // times maxGain.
        float stereoMix = hasRecentStereo ? NEARFIELD_TUNING.stereoMixForDistance(distance) : 0.0f;
        float monoMix = 1.0f - stereoMix;
        // Mono gain is capped at 1 while stereo may reach 2, since it carries the near-field
        // maxGain boost.
        targetGain = clamp(computedGain * monoMix, 0.0f, 1.0f);
        targetGainHf = clamp(computedGainHf, 0.0f, 1.0f);
        targetStereoGain = clamp(computedGain * stereoMix * NEARFIELD_TUNING.maxGain(), 0.0f, 2.0f);

        // Reverb targets (applied in smooth loop)
        if (efxAvailable && reverbEffectId != 0 && reverbAuxSlotId != 0) {
            // Scans run only when reverb is effectively on; the rest of the time the targets are
            // pulled to dry values.
            if (effectiveReverbEnabled) {
                roomScanTickCounter++;
                int scanIntervalTicks = Math.max(1, REVERB_TUNING.scanIntervalTicks());
                // The first scan after enabling runs at once; after that, one runs every
                // scanIntervalTicks ticks (at least 1).
                if (!firstScanCompleted || roomScanTickCounter >= scanIntervalTicks) {
                    RoomAcoustics acoustics = estimateRoomAcoustics(client);
                    updateReverbTargets(acoustics, client);
                    firstScanCompleted = true;
                    roomScanTickCounter = 0;
                }
            } else {
                // Resets so re-enabling scans immediately instead of using stale room data.
                roomScanTickCounter = 0;
                firstScanCompleted = false;
                applyDryReverbTargets();
            }
        }
        if (effectiveReverbEnabled != lastReverbEnabled) {
            DorrilorMod.LOGGER.info("[Dorrilor/Reverb] enabled={} (suppressedByWater={})", effectiveReverbEnabled, reverbSuppressedByWater);
        }
        lastReverbEnabled = effectiveReverbEnabled;
        // The AL writes happen in the posted task, so smoothing runs once per tick on the executor
        // thread.
        client.execute(this::smoothFilterOnRenderThread);

        // Measures only this method's own work, not the posted task.
        long elapsedNs = System.nanoTime() - tickStartNs;
        if (elapsedNs > PERF_WARN_THRESHOLD_NS && perfWarnCooldownTicks == 0) {
            perfWarnCooldownTicks = PERF_WARN_COOLDOWN_TICKS;
            DorrilorMod.LOGGER.warn("[Dorrilor/Perf] SpatialAudioPlayer tick took {} ms at {}", elapsedNs / 1_000_000.0, pos);
        }
    }

    /**
     * Casts one ray per scan direction from the block centre and folds the hits into averages: air
     * rays count as full distance, hits add their material's absorption, and hard hits add a
     * direction weighted by closeness. Returns DEFAULT when field_1687 or field_1724 is null.
     */
    private RoomAcoustics estimateRoomAcoustics(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) return RoomAcoustics.DEFAULT;
        class_243 origin = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
        float maxDistance = REVERB_TUNING.scanMaxDistanceBlocks();
        // Any ray count other than 18 or 26 uses the six-axis set.
        class_243[] vectors = getRoomScanVectors(REVERB_TUNING.scanRayCount());
        float totalDistance = 0f;
        int hardHits = 0;
        int absorbHits = 0;
        int airRays = 0;
        int hitRays = 0;
        float sumAbsorption = 0f;
        float ceilingDistance = maxDistance;
        float floorDistance = maxDistance;
        // Accumulator for the weighted directions of hard hits, starting from
        // class_243.field_1353.
        class_243 hardDirectionSum = class_243.field_1353;
        for (class_243 direction : vectors) {
            // Every ray, hit or not, adds to totalDistance; a miss adds maxDistance.
            DirectionProbe probe = probeDirection(client, origin, direction, maxDistance);
            totalDistance += probe.distance();
            // Ceiling and floor come from the straight up and down rays, which every scan set
            // contains; they stay maxDistance if missed.
            if (isSameDirection(direction, UP_DIRECTION)) ceilingDistance = probe.distance();
            else if (isSameDirection(direction, DOWN_DIRECTION)) floorDistance = probe.distance();
            // Rays that hit nothing count as air and add no material data.
            if (!probe.hitBlock()) {
                airRays++;
                continue;
            }
            hitRays++;
            sumAbsorption += probe.material().absorption();
            if (probe.material().isHard()) {
                hardHits++;
                // Nearer hard surfaces pull harder: a hit at 0.3 blocks weighs 3.33 and one at 6
                // blocks weighs 0.17; the 0.3 floor keeps the weight finite.
                double weight = 1.0 / Math.max(0.3f, probe.distance());
                hardDirectionSum = hardDirectionSum.method_1019(direction.method_1029().method_1021(weight));
            } else if (probe.material().isAbsorbent()) {
                absorbHits++;
            }
        }
        // Each scan set has at least six rays, so these divisions never see zero.
        int rayCount = vectors.length;
        float avgDistance = totalDistance / rayCount;
        float hardRatio = hardHits / (float) rayCount;
        float absorbRatio = absorbHits / (float) rayCount;
        float airRatio = airRays / (float) rayCount;
        // With no hits at all, absorption falls back to the NEUTRAL material value.
        float meanAbsorption = hitRays > 0 ? (sumAbsorption / hitRays) : MaterialClassification.NEUTRAL.absorption();
        // A near-zero sum, such as no hard hits or hits cancelling out, leaves the pan at
        // field_1353 instead of turning a tiny vector into a direction.
        class_243 hardPan = hardDirectionSum.method_1027() > 1.0E-8 ? hardDirectionSum.method_1029() : class_243.field_1353;
        return new RoomAcoustics(
                avgDistance,
                hardRatio,
                absorbRatio,
                airRatio,
                ceilingDistance,
                floorDistance,
                meanAbsorption,
                (float) hardPan.field_1352,
                (float) hardPan.field_1351,
                (float) hardPan.field_1350
        );
    }

    /**
     * Maps one room scan to new reverb targets: size and enclosure drive decay, wet gain, density
     * and delays; material mix drives tone; and each result replaces its target only when it moves
     * past the hysteresis band.
     */
    private void updateReverbTargets(RoomAcoustics acoustics, class_310 client) {
        float maxDistance = REVERB_TUNING.scanMaxDistanceBlocks();
        // Room size from 0 to 1: an average distance of 6.5 with a 12-block scan gives
        // (6.5-1)/(12-1) = 0.5.
        float roomT = clamp01((acoustics.avgDistance() - 1.0f) / (maxDistance - 1.0f));
        float distance = getListenerDistance(client);
        float airGainHf = computeAirAbsorptionGainHf(distance);
        float hysteresisBand = REVERB_TUNING.hysteresisBand();

        // Enclosure is the share of rays that hit something; openAirFactor is 0 up to 45 percent
        // air and 1 from 80 percent, so 60 percent air gives about 0.43.
        float enclosure = clamp01(1.0f - acoustics.airRatio());
        float openAirFactor = clamp01((acoustics.airRatio() - 0.45f) / 0.35f);

        // -------- Decay (RT60 target; blend with Sabine estimate) --------
        float enclosedVolumeT = clamp01(roomT * enclosure * enclosure + enclosure * 0.25f + acoustics.hardRatio() * 0.10f);
        // Heuristic decay from the configured min/max range, later blended with the Sabine
        // estimate.
        float legacyDecay = lerp(REVERB_TUNING.decayMinSeconds(), REVERB_TUNING.decayMaxSeconds(), enclosedVolumeT);

        // Models the room as a cube with side twice the average ray distance; an average of 4
        // gives side 8, volume 512 times enclosure, surface 384.
        float side = Math.max(1.0f, acoustics.avgDistance() * 2.0f);
        float approxVolume = side * side * side * enclosure;
        float approxSurface = 6.0f * side * side;
        float alphaBar = clamp(acoustics.meanAbsorption(), 0.05f, 1.0f);
        // Sabine RT60; with full enclosure and absorption 0.2, 0.161*512/(384*0.2) gives about
        // 1.07 s. The 0.05 floors keep the divisor positive.
        float sabineRt60 = (0.161f * approxVolume) / Math.max(0.05f, approxSurface * alphaBar);
        // Mostly open spaces skip Sabine and use the minimum decay.
        if (enclosure < 0.5f) sabineRt60 = REVERB_TUNING.decayMinSeconds();
        sabineRt60 = clamp(sabineRt60, REVERB_TUNING.decayMinSeconds(), REVERB_TUNING.decayMaxSeconds());

        float blendedDecay = lerp(legacyDecay, sabineRt60, REVERB_TUNING.sabineBlend());
        float ceilingFactor = clamp01(acoustics.ceilingDistance() / 8.0f);
        // Low ceilings shorten decay and high ones lengthen it; with scale 0.2, a ceiling at 4
        // blocks gives factor 1.0, at 8 or more 1.2, and at 0 it gives 0.8.
        float decayScale = lerp(1.0f - REVERB_TUNING.ceilingScaleDecay(), 1.0f + REVERB_TUNING.ceilingScaleDecay(), ceilingFactor);
        float computedDecay = clamp(blendedDecay * decayScale, REVERB_TUNING.decayMinSeconds(), REVERB_TUNING.decayMaxSeconds());

        // -------- Tone (Gain HF) --------
        float hardness = clamp01(0.5f + (acoustics.hardRatio() - acoustics.absorbRatio()));
        // Hardness is 0.5 plus hard share minus absorbent share, so all hard rays give 1 and half
        // absorbent with no hard rays gives 0, picking the bright or dull end of the HF range.
        float reverbGainHfFromRoom = lerp(REVERB_TUNING.gainHfAbsorbent(), REVERB_TUNING.gainHfHard(), hardness);
        // Distance air loss darkens the reverb too, but never below the absorbent-room floor.
        float computedReverbGainHf = clamp(reverbGainHfFromRoom * airGainHf, REVERB_TUNING.gainHfAbsorbent(), 1.0f);

        // -------- Energy / density / diffusion --------
        float proximity = clamp01(1.0f - (acoustics.avgDistance() / maxDistance));
        // Close surfaces count only when the space is enclosed; density then leans 70 percent on
        // enclosure and 30 percent on closeness.
        float closeSurfaceT = clamp01(enclosure * proximity);
        float densityT = clamp01(enclosure * 0.70f + closeSurfaceT * 0.30f);
        float computedDensity = lerp(REVERB_TUNING.densityMin(), REVERB_TUNING.densityMax(), densityT);
        // Opposite to decay: low ceilings raise density and high ceilings lower it.
        float densityScale = lerp(1.0f + REVERB_TUNING.ceilingScaleDensity(), 1.0f - REVERB_TUNING.ceilingScaleDensity(), ceilingFactor);
        computedDensity = clamp(computedDensity * densityScale, REVERB_TUNING.densityMin(), REVERB_TUNING.densityMax());

        // Diffusion adds weighted closeness and hardness to a base and is kept between 0.1 and 1.
        float computedDiffusion = clamp(
                REVERB_TUNING.diffusionBase()
                        + closeSurfaceT * REVERB_TUNING.diffusionCloseSurfaceWeight()
                        + acoustics.hardRatio() * REVERB_TUNING.diffusionHardWeight(),
                0.1f,
                1.0f
        );

        // -------- Wet mix / routed terms --------
        float wetRoom = clamp01(enclosure * 0.85f + acoustics.hardRatio() * 0.20f - acoustics.absorbRatio() * 0.15f);
        // Open air cancels the wet mix: at openAirFactor 1, wetMix is 0 whatever the room
        // estimate.
        float wetMix = clamp01(wetRoom * (1.0f - openAirFactor));
        float intensity = REVERB_TUNING.intensity();

        // Capped at 1 after intensity, so large intensity values cannot push the wet gain past
        // unity.
        float computedWetGain = Math.min(1.0f, lerp(REVERB_WET_GAIN_MIN, REVERB_WET_GAIN_MAX, wetMix) * intensity);

        // Reflections grow with enclosure and more with hard surfaces; the gain cap and the delay
        // range keep values within what the effect is given elsewhere.
        float reflectionsWeight = clamp01(enclosure * (0.55f + acoustics.hardRatio() * 0.45f));
        float computedReflectionsGain = Math.min(3.16f, lerp(0.01f, REVERB_TUNING.reflectionsGainMax(), reflectionsWeight) * intensity);
        // An average distance of 6.86 gives 0.02 here and a reflections delay of 0.01, unless
        // reflectionsDelayMax is lower.
        float travelTime = clamp(acoustics.avgDistance() / 343.0f, 0.001f, 0.1f);
        float computedReflectionsDelay = clamp(travelTime * 0.5f, 0.001f, REVERB_TUNING.reflectionsDelayMax());

        float computedLateReverbGain = Math.min(10.0f, lerp(0.05f, REVERB_TUNING.lateReverbGainMax(), wetMix) * intensity);
        // Late reverb follows the reflections by 8 ms plus up to 12 ms more for the largest rooms.
        float computedLateReverbDelay = clamp(computedReflectionsDelay + 0.008f + roomT * 0.012f, 0.001f, 0.1f);

        float computedEchoTime = clamp(REVERB_TUNING.echoTime() + closeSurfaceT * 0.03f, 0.075f, 0.25f);
        float computedEchoDepth = clamp(REVERB_TUNING.echoDepth() * reflectionsWeight, 0.0f, 1.0f);
        // Air HF loss is passed through but never below 0.892.
        float computedAirAbsorptionGainHf = clamp(airGainHf, 0.892f, 1.0f);

        // Hard rooms keep more high end in decay (ratio up to 1.35) and less low end (down to
        // 0.85); absorbent rooms do the reverse.
        float computedDecayHfRatio = clamp(lerp(0.7f, 1.35f, hardness), 0.1f, 2.0f);
        float computedDecayLfRatio = clamp(lerp(1.25f, 0.85f, hardness), 0.1f, 2.0f);

        // Apply hysteresis for temporal stability
        targetEaxReflectionsGain = applyHysteresis(targetEaxReflectionsGain, computedReflectionsGain, hysteresisBand);
        targetEaxReflectionsDelay = applyHysteresis(targetEaxReflectionsDelay, computedReflectionsDelay, hysteresisBand);
        targetEaxLateReverbGain = applyHysteresis(targetEaxLateReverbGain, computedLateReverbGain, hysteresisBand);
        targetEaxLateReverbDelay = applyHysteresis(targetEaxLateReverbDelay, computedLateReverbDelay, hysteresisBand);
        targetEaxEchoTime = applyHysteresis(targetEaxEchoTime, computedEchoTime, hysteresisBand);
        targetEaxEchoDepth = applyHysteresis(targetEaxEchoDepth, computedEchoDepth, hysteresisBand);
        targetEaxAirAbsorptionGainHf = applyHysteresis(targetEaxAirAbsorptionGainHf, computedAirAbsorptionGainHf, hysteresisBand);
        targetEaxDecayHfRatio = applyHysteresis(targetEaxDecayHfRatio, computedDecayHfRatio, hysteresisBand);
        targetEaxDecayLfRatio = applyHysteresis(targetEaxDecayLfRatio, computedDecayLfRatio, hysteresisBand);
        targetEaxReflectionsPanX = applyHysteresis(targetEaxReflectionsPanX, acoustics.hardPanX(), hysteresisBand);
        targetEaxReflectionsPanY = applyHysteresis(targetEaxReflectionsPanY, acoustics.hardPanY(), hysteresisBand);
        targetEaxReflectionsPanZ = applyHysteresis(targetEaxReflectionsPanZ, acoustics.hardPanZ(), hysteresisBand);
        // Late reverb is panned opposite to the early reflections, toward the side away from the
        // hard surfaces.
        targetEaxLatePanX = applyHysteresis(targetEaxLatePanX, -acoustics.hardPanX(), hysteresisBand);
        targetEaxLatePanY = applyHysteresis(targetEaxLatePanY, -acoustics.hardPanY(), hysteresisBand);
        targetEaxLatePanZ = applyHysteresis(targetEaxLatePanZ, -acoustics.hardPanZ(), hysteresisBand);
        targetReverbDecayTime = applyHysteresis(targetReverbDecayTime, computedDecay, hysteresisBand);
        targetReverbGainHf = applyHysteresis(targetReverbGainHf, computedReverbGainHf, hysteresisBand);
        targetReverbDensity = applyHysteresis(targetReverbDensity, computedDensity, hysteresisBand);
        targetReverbDiffusion = applyHysteresis(targetReverbDiffusion, computedDiffusion, hysteresisBand);
        targetReverbGain = applyHysteresis(targetReverbGain, computedWetGain, hysteresisBand);
        // Formats with Locale.ROOT so decimal points stay the same in every locale.
        DorrilorMod.LOGGER.debug("[Dorrilor/Reverb] scan airRatio={} hardRatio={} absorb={} avgDist={} enclosure={} wetMix={} -> gain={} decay={}s gainHF={} density={} diffusion={}", String.format(Locale.ROOT, "%.2f", acoustics.airRatio()), String.format(Locale.ROOT, "%.2f", acoustics.hardRatio()), String.format(Locale.ROOT, "%.2f", acoustics.absorbRatio()), String.format(Locale.ROOT, "%.2f", acoustics.avgDistance()), String.format(Locale.ROOT, "%.2f", enclosure), String.format(Locale.ROOT, "%.2f", wetMix), String.format(Locale.ROOT, "%.3f", targetReverbGain), String.format(Locale.ROOT, "%.2f", targetReverbDecayTime), String.format(Locale.ROOT, "%.2f", targetReverbGainHf), String.format(Locale.ROOT, "%.2f", targetReverbDensity), String.format(Locale.ROOT, "%.2f", targetReverbDiffusion));
    }

    /**
     * Loss in dB grows linearly past the reference distance and is turned into a linear factor;
     * with reference 4 and 0.5 dB per block, a listener 14 blocks away gets 5 dB, a factor of
     * about 0.56.
     */
    private float computeAirAbsorptionGainHf(float distance) {
        float ref = AIR_ABSORPTION_TUNING.referenceDistanceBlocks();
        float hfDb = AIR_ABSORPTION_TUNING.hfDbPerBlock();
        float db = Math.max(0.0f, distance - ref) * hfDb;
        return (float) Math.pow(10.0, -db / 20.0);
    }

    /**
     * Same curve with the low-frequency rate; its result scales broadband gain in onClientTick.
     */
    private float computeAirAbsorptionGainLf(float distance) {
        float ref = AIR_ABSORPTION_TUNING.referenceDistanceBlocks();
        float lfDb = AIR_ABSORPTION_TUNING.lfDbPerBlock();
        float db = Math.max(0.0f, distance - ref) * lfDb;
        return (float) Math.pow(10.0, -db / 20.0);
    }

    /**
     * The medium decides both the gain factors and, for WATER, whether reverb is suppressed.
     */
    private enum ListenerMedium {
        AIR,
        WATER,
        LAVA,
        POWDER_SNOW
    }

    /**
     * Maps method_19334 on method_19418 of field_1773 to a medium; if those are missing, or
     * nothing matches, the result is AIR.
     */
    private static ListenerMedium getListenerMedium(class_310 client) {
        if (client == null || client.field_1773 == null || client.field_1773.method_19418() == null) {
            return ListenerMedium.AIR;
        }
        class_5636 submersion = client.field_1773.method_19418().method_19334();
        if (submersion == class_5636.field_27886) return ListenerMedium.WATER;
        if (submersion == class_5636.field_27885) return ListenerMedium.LAVA;
        if (submersion == class_5636.field_27887) return ListenerMedium.POWDER_SNOW;

        // Powder snow submersion may not always map directly; treat frozen listeners conservatively.
        if (client.field_1724 != null && client.field_1724.field_27857) {
            // field_27857 on field_1724 also counts as powder snow, even when the submersion value
            // does not match field_27887.
            return ListenerMedium.POWDER_SNOW;
        }
        return ListenerMedium.AIR;
    }

    /**
     * Returns (gain, gainHf) for the medium from tuning; AIR leaves the signal unchanged with 1
     * and 1.
     */
    private float[] getTargetMediumFactors(ListenerMedium medium) {
        float[] factors;
        switch (medium) {
            case WATER -> factors = new float[]{UNDERWATER_TUNING.waterGain(), UNDERWATER_TUNING.waterGainHf()};
            case LAVA -> factors = new float[]{UNDERWATER_TUNING.lavaGain(), UNDERWATER_TUNING.lavaGainHf()};
            case POWDER_SNOW -> factors = new float[]{UNDERWATER_TUNING.powderSnowGain(), UNDERWATER_TUNING.powderSnowGainHf()};
            default -> factors = new float[]{1.0f, 1.0f};
        }
        return factors;
    }

    /**
     * Marches from the listener point to the block centre in fixed steps, adds each solid voxel's
     * transmission loss times the step length, smooths and soft-limits the sums, and converts them
     * to gain factors on top of the clear gains. Returns the clear gains when data is missing, the
     * points are within 0.5 blocks, or nothing solid is crossed.
     */
    private float[] computePathObstruction(class_310 client) {
        float baseGain = OBSTRUCTION_TUNING.clearGain();
        float baseGainHf = OBSTRUCTION_TUNING.clearGainHf();
        if (client.field_1687 == null || client.field_1724 == null || client.field_1773 == null) return new float[]{baseGain, baseGainHf};
        class_243 from = client.field_1773.method_19418().method_19326();
        class_243 to = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
        double totalDist = from.method_1022(to);
        if (totalDist < 0.5) return new float[]{baseGain, baseGainHf};

        float configuredStep = Math.max(0.1f, OBSTRUCTION_TUNING.stepBlocks());
        int maxSamples = OBSTRUCTION_TUNING.maxSamples();
        float maxAttDb = OBSTRUCTION_TUNING.maxAttenuationDb();
        float maxHfCutDb = OBSTRUCTION_TUNING.maxHfCutDb();
        // The step grows when maxSamples is too few to cover the path: 20 blocks with step 0.5 and
        // 16 samples gives step 1.25.
        float step = (float) Math.max(configuredStep, totalDist / Math.max(1, maxSamples));
        class_243 dir = to.method_1020(from).method_1029();
        // Sample count is at most maxSamples; a maxSamples of 0 or less yields no samples and the
        // clear gains.
        int sampleCount = Math.min((int) Math.ceil(totalDist / step), maxSamples);
        if (sampleCount <= 0) return new float[]{baseGain, baseGainHf};

        // Indexed by sample number, so skipped or air samples stay 0 inside the range that is
        // summed.
        float[] attContrib = new float[sampleCount];
        float[] hfContrib = new float[sampleCount];
        int usedSamples = 0;
        class_2338 lastPos = null;
        for (int i = 0; i < sampleCount; i++) {
            double t = (i + 1) * step;
            // Points at or past the block centre are not sampled; in the 20-block example the last
            // sample is at 18.75.
            if (t >= totalDist) break;
            class_243 pt = from.method_1019(dir.method_1021(t));
            class_2338 bp = class_2338.method_49638(pt);
            // Skip duplicate voxel samples.
            if (bp.equals(lastPos)) continue;
            // Consecutive samples in one voxel count once.
            lastPos = bp;
            if (bp.equals(pos)) continue; // Skip the speaker's own block
            class_2680 state = client.field_1687.method_8320(bp);
            // States for which method_26215 is true add no loss.
            if (state.method_26215()) continue;

            MaterialClassification mat = MaterialClassification.classify(state);
            // Loss is weighted by the sample step length.
            attContrib[i] = mat.transmissionDb() * step;
            // With step 1.25 and a material at 4 dB per block, one sample adds 5 dB.
            hfContrib[i] = mat.transmissionHfDb() * step;
            // Marks one past the last solid sample, so trailing air is not summed but gaps before
            // it are, as zeros.
            usedSamples = i + 1;
        }

        if (usedSamples <= 0) return new float[]{baseGain, baseGainHf};

        // Smoothing runs only with a non-trivial blend and at least one pass; it spreads loss
        // between neighbours.
        float neighborBlend = OBSTRUCTION_TUNING.neighborSmoothingBlend();
        int neighborPasses = OBSTRUCTION_TUNING.neighborSmoothingPasses();
        if (neighborBlend > 1.0e-4f && neighborPasses > 0) {
            smoothPathContributions(attContrib, usedSamples, neighborPasses, neighborBlend);
            smoothPathContributions(hfContrib, usedSamples, neighborPasses, neighborBlend);
        }

        // Total raw loss in dB along the path, before compression.
        float attDbRaw = 0f;
        float hfCutDbRaw = 0f;
        for (int i = 0; i < usedSamples; i++) {
            attDbRaw += attContrib[i];
            hfCutDbRaw += hfContrib[i];
        }

        // Apply compression avoiding hard clamping artifacts
        // Softness 1.65f/1.35f determines compression curvature
        float attDb = compressDb(attDbRaw, maxAttDb, 1.65f);
        // Softer curve for HF than for broadband, so HF nears its cap sooner for the same raw
        // loss.
        float hfCutDb = compressDb(hfCutDbRaw, maxHfCutDb, 1.35f);
        
        // Final safety clamp
        attDb = Math.min(attDb, maxAttDb);
        // compressDb already stays below the cap; this holds the limit even if the curve changes.
        hfCutDb = Math.min(hfCutDb, maxHfCutDb);

        // Only part of the broadband loss may be applied; 6 dB with a mix of 0.5 becomes 3 dB, a
        // factor of about 0.71. HF loss is always applied in full.
        float volumeMix = clamp01(OBSTRUCTION_TUNING.volumeAttenuationMix());
        float effectiveAttDb = attDb * volumeMix;
        float obstructionGain = baseGain * (float) Math.pow(10.0, -effectiveAttDb / 20.0);
        float obstructionGainHf = baseGainHf * (float) Math.pow(10.0, -hfCutDb / 20.0);
        return new float[]{obstructionGain, obstructionGainHf};
    }

    /**
     * Blends each value toward the mean of itself and its two neighbours, with the edges using
     * themselves as the missing neighbour; [0, 6, 0] with blend 1 becomes [2, 2, 2]. Each pass
     * reads the previous pass's values through scratch.
     */
    private void smoothPathContributions(float[] values, int count, int passes, float blend) {
        if (count <= 1) return;
        float[] scratch = new float[count];
        float clampedBlend = clamp01(blend);
        // At most four passes are run whatever tuning asks for.
        int clampedPasses = Math.max(0, Math.min(4, passes));
        for (int pass = 0; pass < clampedPasses; pass++) {
            for (int i = 0; i < count; i++) {
                float prev = i > 0 ? values[i - 1] : values[i];
                float next = i < count - 1 ? values[i + 1] : values[i];
                float neighborhoodMean = (prev + values[i] + next) / 3.0f;
                scratch[i] = lerp(values[i], neighborhoodMean, clampedBlend);
            }
            // Copies back only after the whole pass, so each pass reads unchanged neighbours.
            System.arraycopy(scratch, 0, values, 0, count);
        }
    }

    /**
     * Soft limiter: returns cap*(1-e^(-raw/(cap*softness))), which rises almost linearly for small
     * losses and levels off toward the cap. With cap 20 and softness 1.65, raw 10 gives about 5.2
     * dB and raw 100 about 19 dB.
     */
    private static float compressDb(float rawDb, float capDb, float softness) {
        // Zero or negative input or cap means no loss.
        if (capDb <= 0f || rawDb <= 0f) return 0f;
        float safeSoftness = Math.max(0.5f, softness);
        float denom = Math.max(0.001f, capDb * safeSoftness);
        float x = rawDb / denom;
        // Smooth compression curve that approaches capDb asymptotically.
        return capDb * (1.0f - (float) Math.exp(-x));
    }

    /**
     * Full occlusion needs more than the single path: it casts the direct line plus two lines
     * offset 2 blocks to either side, and reports true only if all three hit something other than
     * the speaker's block and each has a solid run at least the threshold thick.
     */
    private boolean computeOcclusionState(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null || client.field_1773 == null) return false;

        class_243 from = client.field_1773.method_19418().method_19326();
        class_243 to = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
        class_243 dir = to.method_1020(from);
        // Listener and source at the same point cannot be occluded.
        if (dir.method_1027() < 1.0e-8) return false;

        // The side offset is perpendicular to the path; a vertical path has no usable cross
        // product with the vertical axis, so the x-axis is used.
        class_243 side = dir.method_1029().method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0e-8) side = dir.method_1029().method_1036(new class_243(1.0, 0.0, 0.0));
        if (side.method_1027() < 1.0e-8) return false;
        class_243 sideOffset = side.method_1029().method_1021(2.0);

        // Step at least 0.2 and at least six samples, so the thickness check has resolution even
        // with coarse obstruction tuning.
        float step = Math.max(0.2f, OBSTRUCTION_TUNING.stepBlocks());
        int maxSamples = Math.max(6, OBSTRUCTION_TUNING.maxSamples());

        PathOcclusionSample direct = sampleOcclusionPath(client, from, to, step, maxSamples);
        PathOcclusionSample left = sampleOcclusionPath(client, from.method_1019(sideOffset), to.method_1019(sideOffset), step, maxSamples);
        PathOcclusionSample right = sampleOcclusionPath(client, from.method_1020(sideOffset), to.method_1020(sideOffset), step, maxSamples);

        int blockedCount = 0;
        if (direct.blocked()) blockedCount++;
        if (left.blocked()) blockedCount++;
        if (right.blocked()) blockedCount++;
        float minThickness = Math.min(direct.solidThicknessBlocks(), Math.min(left.solidThicknessBlocks(), right.solidThicknessBlocks()));
        // All three lines blocked, and even the thinnest longest solid run is thick enough.
        return blockedCount == 3 && minThickness >= OBSTRUCTION_TUNING.occlusionThicknessThresholdBlocks();
    }

    /**
     * Combines a game raycast, which decides blocked when it hits a block other than the
     * speaker's, with a march along the line that tracks the longest unbroken run of solid voxels.
     */
    private PathOcclusionSample sampleOcclusionPath(class_310 client, class_243 from, class_243 to, float step, int maxSamples) {
        class_3959 raycastContext = new class_3959(
                from,
                to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                client.field_1724
        );
        class_3965 hit = client.field_1687.method_17742(raycastContext);
        boolean blocked = hit.method_17783() == class_239.class_240.field_1332 && !hit.method_17777().equals(pos);

        double distance = from.method_1022(to);
        // Under half a block, thickness is 0 and only the raycast decides.
        if (distance < 0.5) return new PathOcclusionSample(blocked, 0.0f);

        class_243 direction = to.method_1020(from).method_1029();
        // Same step rule as computePathObstruction: the step widens until maxSamples covers the
        // path.
        float effectiveStep = (float) Math.max(step, distance / Math.max(1, maxSamples));
        int sampleCount = Math.min(maxSamples, (int) Math.ceil(distance / effectiveStep));
        float thickness = 0.0f;
        float maxThickness = 0.0f;
        class_2338 lastPos = null;
        // Starts at the second step, so the voxel right at the line's start is not sampled.
        for (int i = 1; i < sampleCount; i++) {
            double t = i * effectiveStep;
            if (t >= distance) break;
            class_243 point = from.method_1019(direction.method_1021(t));
            class_2338 bp = class_2338.method_49638(point);
            if (bp.equals(lastPos)) continue;
            lastPos = bp;
            if (bp.equals(pos)) continue;
            class_2680 state = client.field_1687.method_8320(bp);
            // An air voxel ends the current run; with step 0.5, three solid samples in a row give
            // a thickness of 1.5.
            if (state.method_26215()) {
                thickness = 0.0f;
            } else {
                thickness += effectiveStep;
                if (thickness > maxThickness) {
                    maxThickness = thickness;
                }
            }
        }
        return new PathOcclusionSample(blocked, maxThickness);
    }

    /**
     * Full gain at the source, 0 at and beyond the listen radius, with a log curve in between; a
     * tiny radius floor avoids dividing by zero.
     */
    private float getRadiusLogAttenuation(class_310 client) {
        float radius = Math.max(0.0001f, LISTEN_TUNING.listenRadiusBlocks());
        float distance = getListenerDistance(client);
        float t = clamp01(distance / radius);
        // Logarithmic reduction: stronger drop near source, steadily approaching full cutoff at radius edge.
        float logProgress = (float) (Math.log1p(RADIUS_ATTENUATION_LOG_SHAPE * t) / Math.log1p(RADIUS_ATTENUATION_LOG_SHAPE));
        return 1.0f - logProgress;
    }

    /**
     * Returns 0 when listener data is missing, which the gain curves treat as standing at the
     * source.
     */
    private float getListenerDistance(class_310 client) {
        if (client == null || client.field_1773 == null || client.field_1773.method_19418() == null) return 0.0f;
        class_243 listener = client.field_1773.method_19418().method_19326();
        class_243 source = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
        return (float) listener.method_1022(source);
    }

    /**
     * HF factor from the angle between the view vector from method_5828 and the direction to the
     * source, mapped through the cone tuning; missing data or zero-length vectors give 1, meaning
     * no cut.
     */
    private float computeListenerConeHfFactor(class_310 client) {
        if (client == null || client.field_1773 == null || client.field_1773.method_19418() == null || client.field_1724 == null) {
            return 1.0f;
        }
        class_243 listenerPos = client.field_1773.method_19418().method_19326();
        class_243 sourcePos = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
        class_243 toSource = sourcePos.method_1020(listenerPos);
        double len = toSource.method_1033();
        if (len < 1.0e-6) return 1.0f;
        class_243 toSourceNorm = toSource.method_1021(1.0 / len);
        class_243 forward = client.field_1724.method_5828(1.0f);
        if (forward.method_1027() < 1.0e-8) return 1.0f;
        class_243 forwardNorm = forward.method_1029();

        // Clamped because rounding can push the dot product of two unit vectors slightly past ±1.
        float cos = clamp((float) forwardNorm.method_1026(toSourceNorm), -1.0f, 1.0f);
        return LISTENER_CONE_TUNING.gainHfForCos(cos);
    }

    /**
     * Up and down are compared against the scan vectors to pick out the ceiling and floor rays.
     */
    private static final class_243 UP_DIRECTION = new class_243(0.0, 1.0, 0.0);
    private static final class_243 DOWN_DIRECTION = new class_243(0.0, -1.0, 0.0);
    /**
     * Scan sets are built once at class load and shared by all players.
     */
    private static final class_243[] ROOM_SCAN_VECTORS_6 = buildRoomScanVectors6();
    private static final class_243[] ROOM_SCAN_VECTORS_18 = buildRoomScanVectors18();
    private static final class_243[] ROOM_SCAN_VECTORS_26 = buildRoomScanVectors26();
    /**
     * Listener velocity state is static, since there is one listener for all players;
     * updateListenerVelocity is its only writer.
     */
    private static class_243 lastListenerPos = null;
    private static long lastListenerSampleNanos = 0L;
    private static class_243 smoothedListenerVelocity = class_243.field_1353;

    /**
     * Casts from 0.51 blocks outside the centre, just past the speaker's own block, up to
     * maxDistance further; a hit reports its clamped distance and classified material, and a miss
     * reports maxDistance with NEUTRAL.
     */
    private DirectionProbe probeDirection(class_310 client, class_243 origin, class_243 direction, float maxDistance) {
        class_243 dir = direction.method_1029();
        class_243 rayStart = origin.method_1019(dir.method_1021(0.51));
        class_243 rayEnd = rayStart.method_1019(dir.method_1021(maxDistance));
        class_3959 ctx = new class_3959(
                rayStart,
                rayEnd,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                client.field_1724
        );
        class_3965 hit = client.field_1687.method_17742(ctx);
        if (hit.method_17783() == class_239.class_240.field_1332) {
            float distance = (float) rayStart.method_1022(hit.method_17784());
            // A distance of 0.3 to maxDistance keeps 1/distance weights bounded in
            // estimateRoomAcoustics.
            float clamped = Math.max(0.3f, Math.min(maxDistance, distance));
            MaterialClassification material = MaterialClassification.classify(client.field_1687.method_8320(hit.method_17777()));
            return new DirectionProbe(clamped, material, true);
        }
        return new DirectionProbe(maxDistance, MaterialClassification.NEUTRAL, false);
    }

    /**
     * Estimates listener velocity from the change in position over elapsed time, smooths it and
     * posts it to OpenAL with the Doppler factor. The first call only records a sample.
     */
    public static void updateListenerVelocity(class_310 client) {
        if (client == null || client.field_1773 == null || client.field_1773.method_19418() == null) return;
        DOPPLER_TUNING.onClientTick();
        class_243 listenerPos = client.field_1773.method_19418().method_19326();
        long nowNs = System.nanoTime();
        if (lastListenerPos != null && lastListenerSampleNanos > 0L) {
            long dtNs = nowNs - lastListenerSampleNanos;
            // A zero or negative time step cannot give a velocity, so only the sample is
            // refreshed.
            if (dtNs <= 0L) {
                lastListenerPos = listenerPos;
                lastListenerSampleNanos = nowNs;
                return;
            }
            double dtSec = dtNs / 1_000_000_000.0;
            // Moving 0.2 blocks in 0.05 s gives 4 blocks per second; with smooth 0.5 from rest,
            // the smoothed value becomes 2.
            class_243 rawVelocity = listenerPos.method_1020(lastListenerPos).method_1021(1.0 / dtSec);
            float smooth = DOPPLER_TUNING.smooth();
            smoothedListenerVelocity = new class_243(
                    lerp((float) smoothedListenerVelocity.field_1352, (float) rawVelocity.field_1352, smooth),
                    lerp((float) smoothedListenerVelocity.field_1351, (float) rawVelocity.field_1351, smooth),
                    lerp((float) smoothedListenerVelocity.field_1350, (float) rawVelocity.field_1350, smooth)
            );
            lastListenerPos = listenerPos;
            lastListenerSampleNanos = nowNs;
            // Each axis is clamped to ±80 so teleports or jumps in position do not make an extreme
            // Doppler shift.
            float maxAbsVelocity = 80.0f;
            final float vx = clamp((float) smoothedListenerVelocity.field_1352, -maxAbsVelocity, maxAbsVelocity);
            final float vy = clamp((float) smoothedListenerVelocity.field_1351, -maxAbsVelocity, maxAbsVelocity);
            final float vz = clamp((float) smoothedListenerVelocity.field_1350, -maxAbsVelocity, maxAbsVelocity);
            final float dopplerFactor = DOPPLER_TUNING.factor();
            // The AL calls are posted to the executor and skipped when no OpenAL context is
            // current; errors there are ignored.
            client.execute(() -> {
                if (!hasCurrentOpenAlContext()) return;
                try {
                    AL10.alDopplerFactor(dopplerFactor);
                    AL10.alListener3f(AL10.AL_VELOCITY, vx, vy, vz);
                } catch (Throwable ignored) {
                }
            });
        } else {
            lastListenerPos = listenerPos;
            lastListenerSampleNanos = nowNs;
        }
    }

    /**
     * Treats any failure of the query as no context.
     */
    private static boolean hasCurrentOpenAlContext() {
        try {
            return ALC10.alcGetCurrentContext() != 0L;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Runs on the executor thread after each tick: eases gains, mirrors the HRTF toggle, writes
     * source gains and the direct filter, eases and writes reverb, rebinds the slot every fifth
     * run and routes the reverb send. Does nothing until the mono source exists.
     */
    private void smoothFilterOnRenderThread() {
        if (sourceId == 0) return;
        float smooth = OBSTRUCTION_TUNING.smooth();
        float epsilon = OBSTRUCTION_TUNING.epsilon();
        float reverbSmoothDecay = REVERB_TUNING.smoothDecay();
        float reverbSmoothGainHf = REVERB_TUNING.smoothGainHf();
        float reverbEpsilon = REVERB_TUNING.epsilon();
        // Exponential easing: with smooth 0.2, going from 0 to 1 gives 0.2, 0.36, 0.49 and so on.
        currentGain = lerp(currentGain, targetGain, smooth);
        currentGainHf = lerp(currentGainHf, targetGainHf, smooth);
        currentStereoGain = lerp(currentStereoGain, targetStereoGain, smooth);

        // Snaps to the target once within epsilon, so values settle instead of creeping forever.
        if (Math.abs(currentGain - targetGain) < epsilon) currentGain = targetGain;
        if (Math.abs(currentGainHf - targetGainHf) < epsilon) currentGainHf = targetGainHf;
        if (Math.abs(currentStereoGain - targetStereoGain) < epsilon) currentStereoGain = targetStereoGain;

        try {
            // Keep source spatialization in sync with both extension availability and runtime toggle.
            if (sourceId != 0 && AL_SOURCE_SPATIALIZE_SOFT_PARAM != -1) {
                // Checked every run so a runtime HRTF toggle, or the extension going away, updates
                // the source flag.
                boolean extAvailable = AL10.alIsExtensionPresent("AL_SOFT_source_spatialize");
                boolean desiredSpatialize = extAvailable && HRTF_TUNING.enabled();
                if (desiredSpatialize != hrtfSpatializeActive) {
                    AL10.alSourcei(sourceId, AL_SOURCE_SPATIALIZE_SOFT_PARAM, desiredSpatialize ? AL10.AL_TRUE : AL10.AL_FALSE);
                    hrtfSpatializeActive = desiredSpatialize;
                    DorrilorMod.LOGGER.info("[Dorrilor/HRTF] source_spatialize={}", desiredSpatialize);
                }
            }

            // Mono source gain and stereo gain are set independently up front
            // (handling the mono/stereo crossfade based on distance)
            AL10.alSourcef(sourceId, AL10.AL_GAIN, currentGain);
            // The stereo source gets only its gain; it has no filters or sends.
            if (stereoSourceId != 0) {
                AL10.alSourcef(stereoSourceId, AL10.AL_GAIN, currentStereoGain);
            }

            if (efxAvailable && lowpassFilterId != 0) {
                // Source gain carries the attenuation; the filter only applies the HF-to-broadband ratio
                float directFilterGain = 1.0f; 
                // The filter keeps broadband at 1 and passes the HF-to-broadband ratio, since
                // source gain already carries attenuation; gain 0.5 with HF gain 0.25 gives 0.5.
                // Near-silent gain gives 0 to avoid dividing by almost zero.
                float directFilterGainHf = currentGain <= 0.0001f ? 0.0f : clamp(currentGainHf / currentGain, 0.0f, 1.0f);

                EXTEfx.alFilterf(lowpassFilterId, EXTEfx.AL_LOWPASS_GAIN, directFilterGain);
                EXTEfx.alFilterf(lowpassFilterId, EXTEfx.AL_LOWPASS_GAINHF, directFilterGainHf);
                // EFX applies a filter's parameters when it is assigned to a source, so the filter
                // is reassigned after each update.
                AL10.alSourcei(sourceId, EXTEfx.AL_DIRECT_FILTER, lowpassFilterId);
            }

            // Reverb parameters are updated only if EFX, the effect and the slot all exist.
            if (efxAvailable && reverbEffectId != 0 && reverbAuxSlotId != 0) {
                currentReverbDecayTime = lerp(currentReverbDecayTime, targetReverbDecayTime, reverbSmoothDecay);
                currentReverbGainHf = lerp(currentReverbGainHf, targetReverbGainHf, reverbSmoothGainHf);
                // Wet gain eases at the HF rate, not the decay rate.
                currentReverbGain = lerp(currentReverbGain, targetReverbGain, reverbSmoothGainHf);

                if (Math.abs(currentReverbDecayTime - targetReverbDecayTime) < reverbEpsilon) {
                    currentReverbDecayTime = targetReverbDecayTime;
                }
                if (Math.abs(currentReverbGainHf - targetReverbGainHf) < reverbEpsilon) {
                    currentReverbGainHf = targetReverbGainHf;
                }
                if (Math.abs(currentReverbGain - targetReverbGain) < reverbEpsilon) {
                    currentReverbGain = targetReverbGain;
                }
                applyReverbEffectParametersOnRenderThread();

                slotSyncTickCounter++;
                // Rebinding makes the slot pick up the effect's new parameters, so changes reach
                // the slot at most every fifth run.
                if (slotSyncTickCounter >= 5) {
                    slotSyncTickCounter = 0;
                    bindAuxiliaryEffectToSlot(reverbAuxSlotId, reverbEffectId);
                }

                // Same rule as onClientTick: reverb off, or suppressed by water, means detaching
                // the send.
                boolean enabled = REVERB_TUNING.enabled() && !reverbSuppressedByWater;
                if (enabled) {
                    int desiredFilterId = 0;
                    // While occluded, the send goes through the occlusion filter with fresh tuning
                    // values; otherwise filter 0 leaves it unfiltered.
                    if (occlusionActive && occlusionSendFilterId != 0) {
                        EXTEfx.alFilterf(occlusionSendFilterId, EXTEfx.AL_LOWPASS_GAIN, OBSTRUCTION_TUNING.occlusionReverbGain());
                        EXTEfx.alFilterf(occlusionSendFilterId, EXTEfx.AL_LOWPASS_GAINHF, OBSTRUCTION_TUNING.occlusionReverbGainHf());
                        desiredFilterId = occlusionSendFilterId;
                    }

                    // The send is set again only on first attach or when the filter choice
                    // changes.
                    if (!reverbSourceAttached || desiredFilterId != lastAppliedSendFilterId) {
                        attachSourceToAuxSlot(sourceId, reverbAuxSlotId, desiredFilterId);
                        reverbSourceAttached = true;
                        lastAppliedSendFilterId = desiredFilterId;
                    }
                } else if (reverbSourceAttached) {
                    // Detaching clears the send once; later runs skip it until reverb is on again.
                    detachSourceFromAuxSlot(sourceId);
                    reverbSourceAttached = false;
                    lastAppliedSendFilterId = 0;
                }
            }
        } catch (Throwable t) {
            DorrilorMod.LOGGER.warn("[Dorrilor/AL] Failed to update filter: {}", t.getMessage());
        }
    }

    /**
     * Result of one occlusion line: whether the raycast hit a block other than the speaker's, and
     * the longest solid run in blocks.
     */
    private record PathOcclusionSample(boolean blocked, float solidThicknessBlocks) {}

    /**
     * Resolves the EAX enums if needed; usable only with the effect type and the five core
     * parameters known. The other EAX parameters are optional and skipped when absent.
     */
    private boolean isEaxUsable() {
        ensureEaxEnumsResolvedOnRenderThread();
        if (AL_EFFECT_EAXREVERB_PARAM <= 0) return false;
        return AL_EAXREVERB_DECAY_TIME_PARAM > 0
                && AL_EAXREVERB_GAIN_PARAM > 0
                && AL_EAXREVERB_GAINHF_PARAM > 0
                && AL_EAXREVERB_DENSITY_PARAM > 0
                && AL_EAXREVERB_DIFFUSION_PARAM > 0;
    }

    /**
     * Writes the current smoothed decay, HF gain and wet gain plus the other targets as they are;
     * standard reverb receives only seven shared parameters, while EAX also receives delays, pans,
     * echo, air absorption and decay ratios.
     */
    private void applyReverbEffectParametersOnRenderThread() {
        if (reverbEffectId == 0) return;
        if (!reverbUsingEax) {
            EXTEfx.alEffectf(reverbEffectId, EXTEfx.AL_REVERB_DECAY_TIME, currentReverbDecayTime);
            EXTEfx.alEffectf(reverbEffectId, EXTEfx.AL_REVERB_GAINHF, currentReverbGainHf);
            EXTEfx.alEffectf(reverbEffectId, EXTEfx.AL_REVERB_GAIN, currentReverbGain);
            EXTEfx.alEffectf(reverbEffectId, EXTEfx.AL_REVERB_DENSITY, targetReverbDensity);
            EXTEfx.alEffectf(reverbEffectId, EXTEfx.AL_REVERB_DIFFUSION, targetReverbDiffusion);
            EXTEfx.alEffectf(reverbEffectId, EXTEfx.AL_REVERB_REFLECTIONS_GAIN, targetEaxReflectionsGain);
            EXTEfx.alEffectf(reverbEffectId, EXTEfx.AL_REVERB_LATE_REVERB_GAIN, targetEaxLateReverbGain);
            return;
        }

        setEffectFloatIfSupported(reverbEffectId, AL_EAXREVERB_DECAY_TIME_PARAM, currentReverbDecayTime);
        setEffectFloatIfSupported(reverbEffectId, AL_EAXREVERB_GAINHF_PARAM, currentReverbGainHf);
        setEffectFloatIfSupported(reverbEffectId, AL_EAXREVERB_GAIN_PARAM, currentReverbGain);
        setEffectFloatIfSupported(reverbEffectId, AL_EAXREVERB_DENSITY_PARAM, targetReverbDensity);
        setEffectFloatIfSupported(reverbEffectId, AL_EAXREVERB_DIFFUSION_PARAM, targetReverbDiffusion);
        setEffectFloatIfSupported(reverbEffectId, AL_EAXREVERB_REFLECTIONS_GAIN_PARAM, targetEaxReflectionsGain);
        setEffectFloatIfSupported(reverbEffectId, AL_EAXREVERB_REFLECTIONS_DELAY_PARAM, targetEaxReflectionsDelay);
        setEffectVectorIfSupported(reverbEffectId, AL_EAXREVERB_REFLECTIONS_PAN_PARAM,
                targetEaxReflectionsPanX, targetEaxReflectionsPanY, targetEaxReflectionsPanZ);
        setEffectFloatIfSupported(reverbEffectId, AL_EAXREVERB_LATE_REVERB_GAIN_PARAM, targetEaxLateReverbGain);
        setEffectFloatIfSupported(reverbEffectId, AL_EAXREVERB_LATE_REVERB_DELAY_PARAM, targetEaxLateReverbDelay);
        setEffectVectorIfSupported(reverbEffectId, AL_EAXREVERB_LATE_REVERB_PAN_PARAM,
                targetEaxLatePanX, targetEaxLatePanY, targetEaxLatePanZ);
        setEffectFloatIfSupported(reverbEffectId, AL_EAXREVERB_ECHO_TIME_PARAM, targetEaxEchoTime);
        setEffectFloatIfSupported(reverbEffectId, AL_EAXREVERB_ECHO_DEPTH_PARAM, targetEaxEchoDepth);
        setEffectFloatIfSupported(reverbEffectId, AL_EAXREVERB_AIR_ABSORPTION_GAINHF_PARAM, targetEaxAirAbsorptionGainHf);
        // Fixed value; unlike the other parameters it does not come from tuning or the room scan.
        setEffectFloatIfSupported(reverbEffectId, AL_EAXREVERB_HFREFERENCE_PARAM, 5000.0f);
        setEffectFloatIfSupported(reverbEffectId, AL_EAXREVERB_DECAY_HFRATIO_PARAM, targetEaxDecayHfRatio);
        setEffectFloatIfSupported(reverbEffectId, AL_EAXREVERB_DECAY_LFRATIO_PARAM, targetEaxDecayLfRatio);
    }

    /**
     * Resets every reverb target to the quiet end: wet gain 0, minimum decay and density, flat
     * ratios and centred pans. Smoothing then fades the effect there.
     */
    private void applyDryReverbTargets() {
        targetReverbDecayTime = REVERB_TUNING.decayMinSeconds();
        targetReverbGainHf = REVERB_TUNING.gainHfAbsorbent();
        targetReverbDensity = REVERB_TUNING.densityMin();
        targetReverbDiffusion = REVERB_TUNING.diffusionBase();
        targetReverbGain = 0.0f;
        targetEaxReflectionsGain = 0.01f;
        targetEaxReflectionsDelay = 0.007f;
        targetEaxLateReverbGain = 0.05f;
        targetEaxLateReverbDelay = 0.015f;
        targetEaxEchoTime = REVERB_TUNING.echoTime();
        targetEaxEchoDepth = 0.0f;
        targetEaxAirAbsorptionGainHf = 0.994f;
        targetEaxDecayHfRatio = 1.0f;
        targetEaxDecayLfRatio = 1.0f;
        targetEaxReflectionsPanX = 0.0f;
        targetEaxReflectionsPanY = 0.0f;
        targetEaxReflectionsPanZ = 0.0f;
        targetEaxLatePanX = 0.0f;
        targetEaxLatePanY = 0.0f;
        targetEaxLatePanZ = 0.0f;
    }

    /**
     * t is not clamped, so values outside 0 to 1 extrapolate.
     */
    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Keeps the previous value unless the change exceeds the band; a negative band acts as 0, so
     * any change is taken.
     */
    private static float applyHysteresis(float previous, float candidate, float band) {
        if (Math.abs(candidate - previous) <= Math.max(0.0f, band)) return previous;
        return candidate;
    }

    /**
     * Peak meter: the largest absolute sample over 32768, boosted and clamped to 1, then eased
     * into visualizerLevel; this also stamps lastPcmAtNanos.
     */
    private void updateVisualizerFromPcm(short[] pcm) {
        float peak = 0.0f;
        for (short sample : pcm) {
            // Widening to int before abs keeps -32768 valid, giving exactly 1.0.
            float normalized = Math.abs((int) sample) / 32768.0f;
            if (normalized > peak) {
                peak = normalized;
            }
        }
        float boostedPeak = clamp01(peak * VISUALIZER_TUNING.sensitivity());
        visualizerLevel = lerp(visualizerLevel, boostedPeak, VISUALIZER_TUNING.smooth());
        lastPcmAtNanos = System.nanoTime();
    }

    /**
     * Posts teardown to the executor: stops and empties both sources, releases filters, sends,
     * slot and effect, deletes the sources and resets all fields to constructor values. started
     * becomes false only inside that task.
     */
    public void stop() {
        if (!started) return;
        class_310.method_1551().execute(() -> {
            if (sourceId != 0) {
                try {
                    AL10.alSourceStop(sourceId);
                    // Stopped sources mark all queued buffers processed, so every queued buffer
                    // can be unqueued and deleted.
                    int queued = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED);
                    while (queued-- > 0) {
                        int b = AL10.alSourceUnqueueBuffers(sourceId);
                        AL10.alDeleteBuffers(b);
                    }
                    // The direct filter is removed from the source before the filter is deleted.
                    if (efxAvailable && lowpassFilterId != 0) {
                        AL10.alSourcei(sourceId, EXTEfx.AL_DIRECT_FILTER, 0);
                        EXTEfx.alDeleteFilters(lowpassFilterId);
                        lowpassFilterId = 0;
                    }
                    if (efxAvailable && occlusionSendFilterId != 0) {
                        EXTEfx.alDeleteFilters(occlusionSendFilterId);
                        occlusionSendFilterId = 0;
                    }
                    // Sends are cleared and the slot unbound before the slot is deleted, and the
                    // slot goes before the effect it held.
                    if (efxAvailable && reverbAuxSlotId != 0) {
                        detachSourceFromAuxSlot(sourceId);
                        if (stereoSourceId != 0) detachSourceFromAuxSlot(stereoSourceId);
                        bindAuxiliaryEffectToSlot(reverbAuxSlotId, 0);
                        EXTEfx.alDeleteAuxiliaryEffectSlots(reverbAuxSlotId);
                        reverbAuxSlotId = 0;
                    }
                    if (efxAvailable && reverbEffectId != 0) {
                        EXTEfx.alDeleteEffects(reverbEffectId);
                        reverbEffectId = 0;
                    }
                    AL10.alDeleteSources(sourceId);
                } catch (Throwable t) {
                    DorrilorMod.LOGGER.warn("[Dorrilor/AL] stop cleanup issue: {}", t.getMessage());
                }
                // Zeroed even after a failed cleanup, so later calls do not reuse the handle.
                sourceId = 0;
            }
            if (stereoSourceId != 0) {
                try {
                    AL10.alSourceStop(stereoSourceId);
                    int queued = AL10.alGetSourcei(stereoSourceId, AL10.AL_BUFFERS_QUEUED);
                    while (queued-- > 0) {
                        int b = AL10.alSourceUnqueueBuffers(stereoSourceId);
                        AL10.alDeleteBuffers(b);
                    }
                    AL10.alDeleteSources(stereoSourceId);
                } catch (Throwable t) {
                    DorrilorMod.LOGGER.warn("[Dorrilor/AL] stereo stop cleanup issue: {}", t.getMessage());
                }
                stereoSourceId = 0;
            }
            // Resets counters and gains so a later ensureStarted behaves like a fresh player,
            // starting again from gain 0.
            tickCounter = 0;
            roomScanTickCounter = 0;
            firstScanCompleted = false;
            reverbSourceAttached = false;
            lastAppliedSendFilterId = 0;
            slotSyncTickCounter = 0;
            targetGain = OBSTRUCTION_TUNING.clearGain();
            targetGainHf = OBSTRUCTION_TUNING.clearGainHf();
            basePathGain = targetGain;
            basePathGainHf = targetGainHf;
            currentGain = STARTUP_SOURCE_GAIN;
            currentGainHf = targetGainHf;
            targetStereoGain = 0.0f;
            currentStereoGain = 0.0f;
            currentMediumGain = 1.0f;
            currentMediumGainHf = 1.0f;
            applyDryReverbTargets();
            // Current reverb values jump to the dry targets instead of easing from the last
            // session.
            currentReverbDecayTime = targetReverbDecayTime;
            currentReverbGainHf = targetReverbGainHf;
            currentReverbGain = targetReverbGain;
            lastObstructionEnabled = true;
            lastReverbEnabled = REVERB_TUNING.enabled();
            visualizerLevel = 0.0f;
            lastPcmAtNanos = 0L;
            lastStereoFrameAtNanos = 0L;
            efxAvailable = false;
            hrtfSpatializeActive = false;
            reverbUsingEax = false;
            occlusionActive = false;
            lastOcclusionActive = false;
            playing = false;
            stereoPlaying = false;
            // Cleared last; until the task runs, started is still true and ensureStarted does
            // nothing.
            started = false;
        });
    }

    public class_2338 getPos() {
        return pos;
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static float clamp01(float v) {
        return clamp(v, 0.0f, 1.0f);
    }

    /**
     * Only 18 and 26 choose larger sets; every other count, such as 10, uses six rays.
     */
    private static class_243[] getRoomScanVectors(int rayCount) {
        return switch (rayCount) {
            case 18 -> ROOM_SCAN_VECTORS_18;
            case 26 -> ROOM_SCAN_VECTORS_26;
            default -> ROOM_SCAN_VECTORS_6;
        };
    }

    /**
     * Exact-direction check via method_1025 with a tight tolerance, used only to pick the up and
     * down rays.
     */
    private static boolean isSameDirection(class_243 a, class_243 b) {
        return a.method_1025(b) < 1.0e-8;
    }

    /**
     * The six axis directions.
     */
    private static class_243[] buildRoomScanVectors6() {
        return new class_243[]{
                unitVector(1, 0, 0),
                unitVector(-1, 0, 0),
                unitVector(0, 1, 0),
                unitVector(0, -1, 0),
                unitVector(0, 0, 1),
                unitVector(0, 0, -1)
        };
    }

    /**
     * Axes plus the twelve edge diagonals, each passed through unitVector.
     */
    private static class_243[] buildRoomScanVectors18() {
        return new class_243[]{
                unitVector(1, 0, 0),
                unitVector(-1, 0, 0),
                unitVector(0, 1, 0),
                unitVector(0, -1, 0),
                unitVector(0, 0, 1),
                unitVector(0, 0, -1),
                unitVector(1, 1, 0),
                unitVector(1, -1, 0),
                unitVector(-1, 1, 0),
                unitVector(-1, -1, 0),
                unitVector(1, 0, 1),
                unitVector(1, 0, -1),
                unitVector(-1, 0, 1),
                unitVector(-1, 0, -1),
                unitVector(0, 1, 1),
                unitVector(0, 1, -1),
                unitVector(0, -1, 1),
                unitVector(0, -1, -1)
        };
    }

    /**
     * Axes, edge diagonals and the eight corner diagonals.
     */
    private static class_243[] buildRoomScanVectors26() {
        return new class_243[]{
                unitVector(1, 0, 0),
                unitVector(-1, 0, 0),
                unitVector(0, 1, 0),
                unitVector(0, -1, 0),
                unitVector(0, 0, 1),
                unitVector(0, 0, -1),
                unitVector(1, 1, 0),
                unitVector(1, -1, 0),
                unitVector(-1, 1, 0),
                unitVector(-1, -1, 0),
                unitVector(1, 0, 1),
                unitVector(1, 0, -1),
                unitVector(-1, 0, 1),
                unitVector(-1, 0, -1),
                unitVector(0, 1, 1),
                unitVector(0, 1, -1),
                unitVector(0, -1, 1),
                unitVector(0, -1, -1),
                unitVector(1, 1, 1),
                unitVector(1, 1, -1),
                unitVector(1, -1, 1),
                unitVector(1, -1, -1),
                unitVector(-1, 1, 1),
                unitVector(-1, 1, -1),
                unitVector(-1, -1, 1),
                unitVector(-1, -1, -1)
        };
    }

    private static class_243 unitVector(double x, double y, double z) {
        return new class_243(x, y, z).method_1029();
    }

    /**
     * Immutable summary of one room scan; DEFAULT describes open air, with every ray missing at
     * the default distance and no hard pan.
     */
    private static final class RoomAcoustics {
        private static final RoomAcoustics DEFAULT = new RoomAcoustics(
                DEFAULT_ROOM_SCAN_MAX_DISTANCE,
                0.0f,
                0.0f,
                1.0f,
                DEFAULT_ROOM_SCAN_MAX_DISTANCE,
                DEFAULT_ROOM_SCAN_MAX_DISTANCE,
                MaterialClassification.NEUTRAL.absorption(),
                0.0f,
                0.0f,
                0.0f
        );

        /**
         * avgDistance includes misses at full distance; the ratios are shares of all rays;
         * meanAbsorption averages hits only; the pan is the weighted direction of hard hits.
         */
        private final float avgDistance;
        private final float hardRatio;
        private final float absorbRatio;
        private final float airRatio;
        private final float ceilingDistance;
        private final float floorDistance;
        private final float meanAbsorption;
        private final float hardPanX;
        private final float hardPanY;
        private final float hardPanZ;

        private RoomAcoustics(float avgDistance, float hardRatio, float absorbRatio, float airRatio, float ceilingDistance, float floorDistance, float meanAbsorption, float hardPanX, float hardPanY, float hardPanZ) {
            this.avgDistance = avgDistance;
            this.hardRatio = hardRatio;
            this.absorbRatio = absorbRatio;
            this.airRatio = airRatio;
            this.ceilingDistance = ceilingDistance;
            this.floorDistance = floorDistance;
            this.meanAbsorption = meanAbsorption;
            this.hardPanX = hardPanX;
            this.hardPanY = hardPanY;
            this.hardPanZ = hardPanZ;
        }

        private float avgDistance() { return avgDistance; }
        private float hardRatio() { return hardRatio; }
        private float absorbRatio() { return absorbRatio; }
        private float airRatio() { return airRatio; }
        private float ceilingDistance() { return ceilingDistance; }
        private float floorDistance() { return floorDistance; }
        private float meanAbsorption() { return meanAbsorption; }
        private float hardPanX() { return hardPanX; }
        private float hardPanY() { return hardPanY; }
        private float hardPanZ() { return hardPanZ; }
    }

    /**
     * One ray's result: clamped distance, hit material, and whether anything was hit.
     */
    private record DirectionProbe(float distance, MaterialClassification material, boolean hitBlock) {}

    /**
     * Reflection lookup; any failure gives null, and callers then use the EXTEfx method.
     */
    private static Method resolveAl11AuxiliaryEffectSlotiMethod() {
        try {
            return AL11.class.getMethod("alAuxiliaryEffectSloti", int.class, int.class, int.class);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads a public static int from AL10 by name; an absent or unreadable field gives -1.
     */
    private static int resolveAlEnum(String fieldName) {
        try {
            return AL10.class.getField(fieldName).getInt(null);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Takes the first three-parameter overload; which one depends on the order returned by
     * getMethods.
     */
    private static Method resolveAlEffectfvMethod() {
        for (Method m : EXTEfx.class.getMethods()) {
            if (m.getName().equals("alEffectfv") && m.getParameterCount() == 3) return m;
        }
        return null;
    }

    /**
     * Tries the runtime alGetEnumValue(String) and keeps only positive results, then a static
     * field of that name on EXTEfx; both failing gives -1.
     */
    private static int resolveOpenAlEnumByName(String enumName) {
        // Preferred: LWJGL's alGetEnumValue(String) to access EAX effect constants.
        try {
            for (Method m : AL10.class.getMethods()) {
                if (m.getName().equals("alGetEnumValue") && m.getParameterCount() == 1) {
                    Class<?> parameterType = m.getParameterTypes()[0];
                    if (parameterType == String.class) {
                        try {
                            Object result = m.invoke(null, enumName);
                            // Zero or negative results count as unresolved, so the field lookup is
                            // tried next.
                            if (result instanceof Integer v && v > 0) return v;
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Fallback: if enum happens to exist on EXTEfx as a field, use it.
        try {
            int reflected = EXTEfx.class.getField(enumName).getInt(null);
            return reflected > 0 ? reflected : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Synchronized and run once: every name is looked up and then the flag is set, so later calls
     * return immediately.
     */
    private static synchronized void ensureEaxEnumsResolvedOnRenderThread() {
        if (EAX_ENUMS_RESOLVED) return;

        AL_EFFECT_EAXREVERB_PARAM = resolveOpenAlEnumByName("AL_EFFECT_EAXREVERB");

        AL_EAXREVERB_DENSITY_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_DENSITY");
        AL_EAXREVERB_DIFFUSION_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_DIFFUSION");
        AL_EAXREVERB_GAIN_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_GAIN");
        AL_EAXREVERB_GAINHF_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_GAINHF");
        AL_EAXREVERB_DECAY_TIME_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_DECAY_TIME");
        AL_EAXREVERB_DECAY_HFRATIO_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_DECAY_HFRATIO");
        AL_EAXREVERB_DECAY_LFRATIO_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_DECAY_LFRATIO");
        AL_EAXREVERB_REFLECTIONS_GAIN_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_REFLECTIONS_GAIN");
        AL_EAXREVERB_REFLECTIONS_DELAY_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_REFLECTIONS_DELAY");
        AL_EAXREVERB_REFLECTIONS_PAN_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_REFLECTIONS_PAN");
        AL_EAXREVERB_LATE_REVERB_GAIN_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_LATE_REVERB_GAIN");
        AL_EAXREVERB_LATE_REVERB_DELAY_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_LATE_REVERB_DELAY");
        AL_EAXREVERB_LATE_REVERB_PAN_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_LATE_REVERB_PAN");
        AL_EAXREVERB_ECHO_TIME_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_ECHO_TIME");
        AL_EAXREVERB_ECHO_DEPTH_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_ECHO_DEPTH");
        AL_EAXREVERB_AIR_ABSORPTION_GAINHF_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_AIR_ABSORPTION_GAINHF");
        AL_EAXREVERB_HFREFERENCE_PARAM = resolveOpenAlEnumByName("AL_EAXREVERB_HFREFERENCE");

        EAX_ENUMS_RESOLVED = true;
    }

    /**
     * Skips writes for a missing effect or an unresolved parameter.
     */
    private static void setEffectFloatIfSupported(int effectId, int param, float value) {
        if (effectId == 0 || param <= 0) return;
        EXTEfx.alEffectf(effectId, param, value);
    }

    /**
     * Builds a direct FloatBuffer or a float array, whichever the found overload takes; other
     * parameter types and any call error are silently skipped.
     */
    private static void setEffectVectorIfSupported(int effectId, int param, float x, float y, float z) {
        if (effectId == 0 || param <= 0 || AL_EFFECTFV_METHOD == null) return;
        try {
            Class<?> vectorType = AL_EFFECTFV_METHOD.getParameterTypes()[2];
            if (FloatBuffer.class.isAssignableFrom(vectorType)) {
                FloatBuffer buffer = BufferUtils.createFloatBuffer(3);
                buffer.put(x).put(y).put(z);
                buffer.flip();
                AL_EFFECTFV_METHOD.invoke(null, effectId, param, buffer);
            } else if (vectorType == float[].class) {
                AL_EFFECTFV_METHOD.invoke(null, effectId, param, new float[]{x, y, z});
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers the reflected AL11 method and falls back to EXTEfx if it is missing or throws;
     * effect 0 unbinds the slot.
     */
    private static void bindAuxiliaryEffectToSlot(int slotId, int effectId) {
        if (AL11_AUX_SLOTI_METHOD != null) {
            try {
                AL11_AUX_SLOTI_METHOD.invoke(null, slotId, EXTEfx.AL_EFFECTSLOT_EFFECT, effectId);
                return;
            } catch (Throwable ignored) {
                // Fall through to LWJGL constant path.
            }
        }
        EXTEfx.alAuxiliaryEffectSloti(slotId, EXTEfx.AL_EFFECTSLOT_EFFECT, effectId);
    }

    /**
     * Unfiltered send to a slot.
     */
    private static void attachSourceToAuxSlot(int sourceId, int slotId) {
        attachSourceToAuxSlot(sourceId, slotId, 0);
    }

    /**
     * Routes the source's first aux send to the slot with the given filter, 0 meaning unfiltered,
     * then checks alGetError.
     */
    private static void attachSourceToAuxSlot(int sourceId, int slotId, int filterId) {
        AL11.alSource3i(sourceId, AUX_SEND_FILTER_PARAM, slotId, 0, filterId);
        logAuxSendAttachErrorIfAny("attach", sourceId, slotId, filterId);
    }

    /**
     * Clears the first aux send of both slot and filter.
     */
    private static void detachSourceFromAuxSlot(int sourceId) {
        AL11.alSource3i(sourceId, AUX_SEND_FILTER_PARAM, 0, 0, 0);
        logAuxSendAttachErrorIfAny("detach", sourceId, 0, 0);
    }

    /**
     * Set after the first logged send error, so later send failures are not logged.
     */
    private static boolean AUX_SEND_ERROR_LOGGED = false;
    /**
     * Reads alGetError, which also clears it, so an earlier unchecked AL error may be reported
     * here.
     */
    private static void logAuxSendAttachErrorIfAny(String op, int sourceId, int slotId, int filterId) {
        int err = AL10.alGetError();
        if (err == AL10.AL_NO_ERROR || AUX_SEND_ERROR_LOGGED) return;
        AUX_SEND_ERROR_LOGGED = true;
        DorrilorMod.LOGGER.warn("[Dorrilor/AL] Aux send {} failed (source={} slot={} filter={}) alError=0x{}", op, sourceId, slotId, filterId, Integer.toHexString(err));
    }


}
