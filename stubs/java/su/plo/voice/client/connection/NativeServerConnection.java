// Stands in for Plasmo Voice's own connection to a server that has Plasmo Voice. No voice server runs here:
// it holds the server's address and key pair, has received no players or language, and sends nothing.
package su.plo.voice.client.connection;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.KeyPair;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import su.plo.voice.api.client.connection.ServerConnection;
import su.plo.voice.proto.data.encryption.EncryptionInfo;
import su.plo.voice.proto.data.player.VoicePlayerInfo;
import su.plo.voice.proto.packets.Packet;
import su.plo.voice.proto.packets.tcp.clientbound.*;

public class NativeServerConnection implements ServerConnection {
    private final InetSocketAddress address;
    private KeyPair keyPair;

    public NativeServerConnection(InetSocketAddress address) { this.address = address; }

    @Override public void sendPacket(Packet<?> packet) {}
    @Override public void sendPacket(Packet<?> packet, boolean checkServerInfo) {}
    @Override public void close() {}
    @Override public SocketAddress getRemoteAddress() { return address; }
    @Override public String getRemoteIp() { return address.getHostString(); }
    @Override public Map<String, String> getLanguage() { return Map.of(); }
    @Override public Collection<VoicePlayerInfo> getPlayers() { return List.of(); }
    @Override public Optional<VoicePlayerInfo> getPlayerById(UUID playerId) { return Optional.empty(); }
    @Override public Optional<VoicePlayerInfo> getLocalPlayer() { return Optional.empty(); }
    @Override public KeyPair getKeyPair() { return keyPair; }
    @Override public void setKeyPair(KeyPair keyPair) { this.keyPair = keyPair; }
    @Override public Optional<EncryptionInfo> getEncryptionInfo() { return Optional.empty(); }
    /**
     * Each handle method below ignores its packet in this stub, whereas Plasmo Voice's own
     * connection acts on what the voice server sends it.
     */
    @Override public void handle(ConnectionPacket packet) {}
    @Override public void handle(ConfigPlayerInfoPacket packet) {}
    @Override public void handle(PlayerInfoRequestPacket packet) {}
    @Override public void handle(LanguagePacket packet) {}
    @Override public void handle(ConfigPacket packet) {}
    @Override public void handle(PlayerListPacket packet) {}
    @Override public void handle(PlayerInfoUpdatePacket packet) {}
    @Override public void handle(PlayerDisconnectPacket packet) {}
    @Override public void handle(SourceAudioEndPacket packet) {}
    @Override public void handle(SourceInfoPacket packet) {}
    @Override public void handle(SelfSourceInfoPacket packet) {}
    @Override public void handle(SourceLineRegisterPacket packet) {}
    @Override public void handle(SourceLineUnregisterPacket packet) {}
    @Override public void handle(SourceLinePlayerAddPacket packet) {}
    @Override public void handle(SourceLinePlayerRemovePacket packet) {}
    @Override public void handle(SourceLinePlayersListPacket packet) {}
    @Override public void handle(ActivationRegisterPacket packet) {}
    @Override public void handle(ActivationUnregisterPacket packet) {}
    @Override public void handle(DistanceVisualizePacket packet) {}
    @Override public void handle(AnimatedActionBarPacket packet) {}
}
