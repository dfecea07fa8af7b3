// Stands in for Plasmo Voice's handler of the packets a voice server sends the client.
package su.plo.voice.proto.packets.tcp.clientbound;

public interface ClientPacketTcpHandler {
    void handle(ConnectionPacket packet);
    void handle(ConfigPlayerInfoPacket packet);
    void handle(PlayerInfoRequestPacket packet);
    void handle(LanguagePacket packet);
    void handle(ConfigPacket packet);
    void handle(PlayerListPacket packet);
    void handle(PlayerInfoUpdatePacket packet);
    void handle(PlayerDisconnectPacket packet);
    void handle(SourceAudioEndPacket packet);
    void handle(SourceInfoPacket packet);
    void handle(SelfSourceInfoPacket packet);
    void handle(SourceLineRegisterPacket packet);
    void handle(SourceLineUnregisterPacket packet);
    void handle(SourceLinePlayerAddPacket packet);
    void handle(SourceLinePlayerRemovePacket packet);
    void handle(SourceLinePlayersListPacket packet);
    void handle(ActivationRegisterPacket packet);
    void handle(ActivationUnregisterPacket packet);
    void handle(DistanceVisualizePacket packet);
    void handle(AnimatedActionBarPacket packet);
}
