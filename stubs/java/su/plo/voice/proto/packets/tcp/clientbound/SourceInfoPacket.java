// Stands in for Plasmo Voice's SourceInfoPacket (no fields are read here).
package su.plo.voice.proto.packets.tcp.clientbound;

import su.plo.voice.proto.packets.Packet;

public class SourceInfoPacket implements Packet<ClientPacketTcpHandler> {}
