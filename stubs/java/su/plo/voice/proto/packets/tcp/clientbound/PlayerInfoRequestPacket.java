// Stands in for Plasmo Voice's PlayerInfoRequestPacket (no fields are read here).
package su.plo.voice.proto.packets.tcp.clientbound;

import su.plo.voice.proto.packets.Packet;

public class PlayerInfoRequestPacket implements Packet<ClientPacketTcpHandler> {}
