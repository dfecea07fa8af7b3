// Stands in for Plasmo Voice's player icon settings.
package su.plo.voice.proto.data.config;

public record PlayerIconConfig() {}
