/*
 * Holds decoded 16-bit samples with their channel count, unchecked.
 */
package com.dorrilor.mod.audio;

public record DecodedAudioFrame(short[] samples, int channels) {
}
