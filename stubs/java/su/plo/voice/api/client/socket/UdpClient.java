// Stands in for Plasmo Voice's UDP voice client.
package su.plo.voice.api.client.socket;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

import su.plo.voice.api.client.event.socket.UdpClientClosedEvent;
import su.plo.voice.proto.packets.Packet;

public interface UdpClient {
    void connect(String address, int port);
    void sendPacket(Packet<?> packet);
    UUID getSecret();
    Optional<InetSocketAddress> getRemoteAddress();
    boolean isClosed();
    boolean isConnected();
    boolean isTimedOut();
    long getKeepAlive();
    void close(UdpClientClosedEvent.Reason reason);
}
