// Stands in for Plasmo Voice's Opus application modes.
package su.plo.voice.proto.data.audio.codec.opus;

public enum OpusMode { VOIP }
