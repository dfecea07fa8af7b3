// Stands in for Plasmo Voice's PlayerInfoUpdatePacket (no fields are read here).
package su.plo.voice.proto.packets.tcp.clientbound;

import su.plo.voice.proto.packets.Packet;

public class PlayerInfoUpdatePacket implements Packet<ClientPacketTcpHandler> {}
