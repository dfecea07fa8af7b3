/*
 * Sends and receives encrypted frames on the local network over UDP port 24457, by multicast on
 * each joined interface and by subnet broadcast on each link. The constructor binds the socket,
 * joins the group through update and starts the read loop. update can be called again as the links
 * change. Incoming datagrams are filtered by size, header, rate and sender subnet before reaching
 * the receive callback, and counters plus the last failure feed diagnostics.
 */
package dev.branovan.everywhere.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;

final class LanDiscovery implements AutoCloseable {
    static final int PORT = 24457;
    static final int MARKER = 0x50454C31;
    private final DatagramChannel channel;
    private final DatagramSocket socket;
    private final InetSocketAddress group = new InetSocketAddress("239.192.83.92", PORT);
    private final BiConsumer<byte[], InetAddress> receive;
    private final UUID self;
    /**
     * Every datagram sent or accepted takes one token from its own limiter, so a burst from either
     * side is capped.
     */
    private final RateLimit incoming = new RateLimit(64, 64), outgoing = new RateLimit(64, 64);
    /**
     * Volatile because the read loop checks senders against it while update replaces it under the
     * lock.
     */
    private volatile List<HostNetworks.Link> links = List.of();
    private Map<NetworkInterface, MembershipKey> joined = Map.of();
    private final LongAdder sent = new LongAdder(), received = new LongAdder(), outside = new LongAdder();
    private volatile String failure = "none";

    LanDiscovery(UUID self, List<HostNetworks.Link> links, BiConsumer<byte[], InetAddress> receive)
            throws IOException {
        this.receive = receive;
        this.self = self;
        channel = DatagramChannel.open(StandardProtocolFamily.INET);
        socket = channel.socket();
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(PORT));
            // The 500 ms timeout lets the read loop wake up and notice when the socket has been
            // closed.
            socket.setSoTimeout(500);
            socket.setBroadcast(true);
            // A TTL of 1 keeps multicast on the local link; loopback lets other processes on the
            // same host see the frames.
            channel.setOption(StandardSocketOptions.IP_MULTICAST_TTL, 1);
            channel.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
            update(links);
            RuntimeCompat.start("everywhere-lan", this::read);
        } catch (IOException | RuntimeException e) {
            // On any setup failure the socket is closed before the exception is passed on.
            socket.close();
            throw e;
        }
    }

    synchronized void update(List<HostNetworks.Link> next) {
        Set<NetworkInterface> networks = new LinkedHashSet<>();
        for (HostNetworks.Link link : next)
            try {if (link.network().supportsMulticast()) networks.add(link.network());}
            catch (SocketException ignored) {}
        // Memberships for interfaces no longer present are dropped; memberships that remain are
        // reused instead of joined again.
        joined.forEach((network, key) -> {if (!networks.contains(network)) key.drop();});
        Map<NetworkInterface, MembershipKey> accepted = new LinkedHashMap<>();
        for (NetworkInterface network : networks)
            try {accepted.put(network, joined.get(network) == null
                    ? channel.join(group.getAddress(), network) : joined.get(network));}
            catch (IOException ignored) {}
        joined = Map.copyOf(accepted);
        links = List.copyOf(next);
    }

    synchronized void send(byte[] encrypted) {
        if (encrypted.length > Wire.MAX_FRAME || socket.isClosed()) return;
        for (NetworkInterface network : joined.keySet()) try {
            // Running out of tokens ends the whole send, skipping every remaining interface and
            // broadcast address.
            if (!outgoing.take()) return;
            // Selecting the outgoing interface before each send makes one copy leave through every
            // joined interface.
            channel.setOption(StandardSocketOptions.IP_MULTICAST_IF, network);
            socket.send(new DatagramPacket(encrypted, encrypted.length, group));
            sent.increment();
        } catch (IOException ignored) {}
        for (HostNetworks.Link link : links) try {
            InetAddress broadcast = HostNetworks.broadcast(link);
            if (broadcast == null) continue;
            if (!outgoing.take()) return;
            socket.send(new DatagramPacket(encrypted, encrypted.length, broadcast, PORT));
            sent.increment();
        } catch (IOException ignored) {}
    }

    static boolean localSource(InetAddress source, List<HostNetworks.Link> links) {
        return HostNetworks.privateAddress(source) && links.stream().anyMatch(link -> link.contains(source));
    }

    private void read() {
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[1048], 1048);
                socket.receive(packet);
                // Datagrams shorter than 47 bytes cannot hold the header read below, and those
                // over Wire.MAX_FRAME are ignored.
                if (packet.getLength() < 47
                        || packet.getLength() > Wire.MAX_FRAME) continue;
                ByteBuffer header = ByteBuffer.wrap(packet.getData());
                // The int at offset 0 must equal Wire.MAGIC and the 16 bytes from offset 21 must
                // equal the self UUID, most significant half first.
                if (header.getInt(0) != Wire.MAGIC || header.getLong(21) != self.getMostSignificantBits()
                        || header.getLong(29) != self.getLeastSignificantBits()) continue;
                // The rate limit applies only after the header check, so unrelated traffic on the
                // port uses no tokens.
                if (!incoming.take()) continue;
                // Senders must be private and inside one of the current links; others are only
                // counted.
                if (!localSource(packet.getAddress(), links)) { outside.increment(); continue; }
                received.increment();
                // The callback gets a copy trimmed to the datagram length, and its runtime errors
                // are swallowed so the loop keeps running.
                try { receive.accept(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getAddress()); }
                catch (RuntimeException ignored) {}
            } catch (SocketTimeoutException ignored) {
            } catch (IOException | RuntimeException e) {failure = e.getClass().getSimpleName(); socket.close(); return;}
        }
    }

    @Override public void close() {socket.close();}
    boolean isClosed() { return socket.isClosed(); }
    /**
     * Summarises joined interfaces, the three counters and the last failure name, "none" if none
     * was recorded.
     */
    String diagnostics() { return "interfaces=" + joined.size() + ",sent=" + sent.sum()
            + ",received=" + received.sum() + ",outside=" + outside.sum() + ",failure=" + failure; }
}
