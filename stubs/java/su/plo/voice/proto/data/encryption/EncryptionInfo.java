// Stands in for Plasmo Voice's voice encryption settings (none in the stand-in).
package su.plo.voice.proto.data.encryption;

public record EncryptionInfo(String algorithm, byte[] key) {}
