// Stands in for Plasmo Voice's PlayerListPacket (no fields are read here).
package su.plo.voice.proto.packets.tcp.clientbound;

import su.plo.voice.proto.packets.Packet;

public class PlayerListPacket implements Packet<ClientPacketTcpHandler> {}
