// Stands in for Plasmo Voice's ConfigPlayerInfoPacket (no fields are read here).
package su.plo.voice.proto.packets.tcp.clientbound;

import su.plo.voice.proto.packets.Packet;

public class ConfigPlayerInfoPacket implements Packet<ClientPacketTcpHandler> {}
