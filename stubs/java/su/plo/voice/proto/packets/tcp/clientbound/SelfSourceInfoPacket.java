// Stands in for Plasmo Voice's SelfSourceInfoPacket (no fields are read here).
package su.plo.voice.proto.packets.tcp.clientbound;

import su.plo.voice.proto.packets.Packet;

public class SelfSourceInfoPacket implements Packet<ClientPacketTcpHandler> {}
