// Stands in for Plasmo Voice's Opus encoder settings.
package su.plo.voice.proto.data.audio.codec.opus;

public record OpusEncoderInfo(OpusMode mode, int bitrate) {}
