// Stands in for Plasmo Voice's client view of the voice server connection.
package su.plo.voice.api.client.connection;

import java.net.SocketAddress;
import java.security.KeyPair;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import su.plo.voice.proto.data.encryption.EncryptionInfo;
import su.plo.voice.proto.data.player.VoicePlayerInfo;
import su.plo.voice.proto.packets.Packet;
import su.plo.voice.proto.packets.tcp.clientbound.ClientPacketTcpHandler;

public interface ServerConnection extends ClientPacketTcpHandler {
    void sendPacket(Packet<?> packet);
    void sendPacket(Packet<?> packet, boolean checkServerInfo);
    void close();
    SocketAddress getRemoteAddress();
    String getRemoteIp();
    Map<String, String> getLanguage();
    Collection<VoicePlayerInfo> getPlayers();
    Optional<VoicePlayerInfo> getPlayerById(UUID playerId);
    Optional<VoicePlayerInfo> getLocalPlayer();
    KeyPair getKeyPair();
    void setKeyPair(KeyPair keyPair);
    Optional<EncryptionInfo> getEncryptionInfo();
}
