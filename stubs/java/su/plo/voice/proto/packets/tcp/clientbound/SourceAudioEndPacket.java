// Stands in for Plasmo Voice's end-of-speech packet from a source.
package su.plo.voice.proto.packets.tcp.clientbound;

import java.util.UUID;

import su.plo.voice.proto.packets.Packet;

public record SourceAudioEndPacket(UUID sourceId, long sequenceNumber) implements Packet<ClientPacketTcpHandler> {}
