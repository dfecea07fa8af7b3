// Stands in for Plasmo Voice's SourceLinePlayerRemovePacket (no fields are read here).
package su.plo.voice.proto.packets.tcp.clientbound;

import su.plo.voice.proto.packets.Packet;

public class SourceLinePlayerRemovePacket implements Packet<ClientPacketTcpHandler> {}
