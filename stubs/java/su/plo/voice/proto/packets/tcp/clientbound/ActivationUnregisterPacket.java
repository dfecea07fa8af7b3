// Stands in for Plasmo Voice's ActivationUnregisterPacket (no fields are read here).
package su.plo.voice.proto.packets.tcp.clientbound;

import su.plo.voice.proto.packets.Packet;

public class ActivationUnregisterPacket implements Packet<ClientPacketTcpHandler> {}
