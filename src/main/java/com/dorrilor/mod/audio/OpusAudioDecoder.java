/*
 * Decodes single Opus packets into interleaved 16-bit PCM at 48 kHz, choosing the mono or stereo
 * decoder by the requested channel count and copying each result out of a reused buffer.
 */
package com.dorrilor.mod.audio;

import com.dorrilor.mod.DorrilorMod;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Pure-Java Opus decoder wrapper around Concentus.
 * Keeps separate decoders for mono and stereo to reuse decoder state.
 */
public class OpusAudioDecoder {
    public static final int SAMPLE_RATE = 48_000;
    public static final int MONO_CHANNELS = 1;
    public static final int STEREO_CHANNELS = 2;
    // Worst case Opus frame: 120ms @ 48kHz => 5760 samples/channel.
    public static final int MAX_FRAME_SAMPLES = 5_760;

    /**
     * Each decoder carries state between calls, so consecutive packets of one stream go through
     * the same instance in order.
     */
    private final OpusDecoder monoDecoder;
    private final OpusDecoder stereoDecoder;
    /**
     * Scratch buffers are reused on every call, which is why decode copies its result out; two
     * calls running at once on one instance would share them.
     */
    private final short[] monoScratch = new short[MAX_FRAME_SAMPLES];
    private final short[] stereoScratch = new short[MAX_FRAME_SAMPLES * STEREO_CHANNELS];

    public OpusAudioDecoder() throws OpusException {
        this.monoDecoder = new OpusDecoder(SAMPLE_RATE, MONO_CHANNELS);
        this.stereoDecoder = new OpusDecoder(SAMPLE_RATE, STEREO_CHANNELS);
    }

    /**
     * Return interleaved PCM16 samples. channels is expected to be 1 or 2.
     */
    public short[] decode(byte[] data, int offset, int length, int channels) {
        try {
            // Any channel count other than 2, such as 0 or 6, is decoded as mono.
            final int safeChannels = (channels == STEREO_CHANNELS) ? STEREO_CHANNELS : MONO_CHANNELS;
            final OpusDecoder decoder = (safeChannels == STEREO_CHANNELS) ? stereoDecoder : monoDecoder;
            final short[] scratch = (safeChannels == STEREO_CHANNELS) ? stereoScratch : monoScratch;

            // Decodes at most MAX_FRAME_SAMPLES per channel into scratch; the final false asks for
            // no forward error correction.
            int samplesPerChannel = decoder.decode(data, offset, length, scratch, 0, MAX_FRAME_SAMPLES, false);
            if (samplesPerChannel <= 0) return null;

            int totalSamples = samplesPerChannel * safeChannels;
            if (totalSamples > scratch.length) return null;

            short[] out = new short[totalSamples];
            System.arraycopy(scratch, 0, out, 0, totalSamples);
            return out;
        } catch (OpusException e) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Opus] decode failed: {}", e.getMessage());
            return null;
        }
    }
}
