// Stands in for Plasmo Voice's capture settings: sample rate, MTU and encoder.
package su.plo.voice.proto.data.audio.capture;

import su.plo.voice.proto.data.audio.codec.opus.OpusEncoderInfo;

public record CaptureInfo(int sampleRate, int mtuSize, OpusEncoderInfo encoder) {}
