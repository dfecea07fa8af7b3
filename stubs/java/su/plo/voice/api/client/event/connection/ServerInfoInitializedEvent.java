// Stands in for Plasmo Voice's event fired once a voice server's info is set up.
package su.plo.voice.api.client.event.connection;

import su.plo.voice.client.connection.VoiceServerInfo;
import su.plo.voice.proto.packets.tcp.clientbound.ConfigPacket;

public record ServerInfoInitializedEvent(VoiceServerInfo serverInfo, ConfigPacket packet) {}
