// Stands in for Plasmo Voice's voice encryption settings (none in the stand-in: the mod passes null).
package su.plo.voice.proto.data.encryption;

public final class EncryptionInfo {}
