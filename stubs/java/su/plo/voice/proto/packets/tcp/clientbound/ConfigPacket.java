// Stands in for Plasmo Voice's server config packet: capture settings, source lines, activations, permissions.
package su.plo.voice.proto.packets.tcp.clientbound;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import su.plo.voice.proto.data.audio.capture.CaptureInfo;
import su.plo.voice.proto.data.audio.capture.VoiceActivation;
import su.plo.voice.proto.data.audio.line.VoiceSourceLine;
import su.plo.voice.proto.data.config.PlayerIconConfig;
import su.plo.voice.proto.data.encryption.EncryptionInfo;
import su.plo.voice.proto.packets.Packet;

/**
 * Record holding the config values as given, with no read or write logic.
 */
public record ConfigPacket(UUID serverId, CaptureInfo captureInfo, EncryptionInfo encryption, Set<VoiceSourceLine> sourceLines,
                           Set<VoiceActivation> activations, Map<String, Boolean> permissions, PlayerIconConfig playerIcon)
        implements Packet<ClientPacketTcpHandler> {}
