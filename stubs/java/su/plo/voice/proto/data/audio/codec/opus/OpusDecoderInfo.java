// Stands in for Plasmo Voice's Opus decoder settings.
package su.plo.voice.proto.data.audio.codec.opus;

public record OpusDecoderInfo() {}
