package dev.branovan.everywhere.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Asks the home router to forward our UDP and TCP ports: PCP first, NAT-PMP when PCP gets no
 * valid answer, both on port 5351 of each default gateway. Leases are asked for 120 s and renewed
 * at half of the shortest one granted (a 120 s lease is renewed after 60 s); a mapping that fails
 * to renew is dropped, and once none is left the mapper stops trying.
 */
final class RouterMapper implements AutoCloseable {
    record Diagnostics(int gateways, int udpMappings, int tcpMappings, String methods, long failures) {}
    private record Live(HostNetworks.Gateway gateway, boolean tcp, int port, String method, InetSocketAddress external, long expires) {}

    private final int udpPort, tcpPort;
    private final InetAddress relay;
    private final byte[] nonce = Wire.random(12);
    private final List<Live> live = new ArrayList<>();
    private volatile int gateways;
    private long failures;
    private volatile boolean closed;
    private final Thread thread;

    /** A port of 0 is not mapped. The relay picks the gateways: those on the link that reaches it. */
    RouterMapper(int udpPort, int tcpPort, InetAddress relay) {
        this.udpPort = udpPort; this.tcpPort = tcpPort; this.relay = relay;
        thread = RuntimeCompat.start("everywhere-router", this::run);
    }

    synchronized List<InetSocketAddress> candidates(boolean tcp) {
        long now = System.nanoTime();
        return live.stream().filter(l -> l.tcp == tcp && l.expires - now > 0).map(Live::external).distinct().toList();
    }

    synchronized Diagnostics diagnostics() {
        long now = System.nanoTime(); List<Live> current = live.stream().filter(l -> l.expires - now > 0).toList();
        return new Diagnostics(gateways, (int) current.stream().filter(l -> !l.tcp).count(), (int) current.stream().filter(l -> l.tcp).count(),
                Stream.of("PCP", "NAT-PMP").filter(m -> current.stream().anyMatch(l -> l.method.equals(m))).collect(Collectors.joining(",")), failures);
    }

    /** Each mapping is deleted with a lifetime 0 request; no answer is awaited. */
    @Override public void close() {
        List<Live> released;
        synchronized (this) { if (closed) return; closed = true; released = List.copyOf(live); live.clear(); }
        thread.interrupt(); released.forEach(this::release);
    }

    private void run() {
        List<HostNetworks.Gateway> found = HostNetworks.gateways(HostNetworks.links());
        // With a VPN or several links, only the gateways on the link that reaches the relay are
        // asked; when none is on it, all are.
        InetAddress source = relay == null ? null : HostNetworks.sourceFor(relay);
        if (found.stream().anyMatch(g -> g.link().address().equals(source))) found = found.stream().filter(g -> g.link().address().equals(source)).toList();
        gateways = found.size();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                long shortest = Long.MAX_VALUE;
                for (HostNetworks.Gateway gateway : found) for (boolean tcp : new boolean[] {false, true}) {
                    int port = tcp ? tcpPort : udpPort; if (port == 0) continue; if (closed) return;
                    Live old; synchronized (this) { old = live.stream().filter(l -> l.gateway.equals(gateway) && l.tcp == tcp).findFirst().orElse(null); }
                    Live next = map(gateway, tcp, port, old);
                    synchronized (this) {
                        live.remove(old);
                        if (next == null) failures++;
                        else if (closed) release(next);
                        else { live.add(next); shortest = Math.min(shortest, next.expires - System.nanoTime()); }
                    }
                }
                if (shortest == Long.MAX_VALUE) return;
                Thread.sleep(Math.max(1000, shortest / 2_000_000));
            }
        } catch (InterruptedException closing) {}
    }

    /** A renewal keeps the method and external port the first grant gave. */
    private Live map(HostNetworks.Gateway gateway, boolean tcp, int port, Live old) {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(gateway.link().address(), 0))) {
            int external = old == null ? 0 : old.external.getPort();
            if (old == null || old.method.equals("PCP")) try {
                byte[] reply = exchange(socket, gateway.address(), MappingProtocol.pcp(gateway.link().address(), port, tcp, nonce, external, 120));
                return live(gateway, tcp, port, "PCP", MappingProtocol.pcpReply(reply, port, tcp, nonce));
            } catch (IOException | IllegalArgumentException pcpFailed) { if (old != null) return null; }
            Inet4Address address = MappingProtocol.pmpAddress(exchange(socket, gateway.address(), new byte[] {0, 0}));
            return live(gateway, tcp, port, "NAT-PMP", MappingProtocol.pmpReply(exchange(socket, gateway.address(), MappingProtocol.pmp(port, tcp, external, 120)), port, tcp, address));
        } catch (IOException | IllegalArgumentException failed) { return null; }
    }

    private static Live live(HostNetworks.Gateway gateway, boolean tcp, int port, String method, MappingProtocol.Lease lease) {
        return new Live(gateway, tcp, port, method, lease.external(), System.nanoTime() + lease.seconds() * 1_000_000_000L);
    }

    private void release(Live mapping) {
        byte[] request = mapping.method.equals("PCP") ? MappingProtocol.pcp(mapping.gateway.link().address(), mapping.port, mapping.tcp, nonce, mapping.external.getPort(), 0)
                : MappingProtocol.pmp(mapping.port, mapping.tcp, 0, 0);
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(mapping.gateway.link().address(), 0))) { socket.send(new DatagramPacket(request, request.length, mapping.gateway.address(), 5351)); }
        catch (IOException ignored) {}
    }

    /** Sends up to twice, waiting 250 then 500 ms; only a datagram from the gateway's port 5351 answers. */
    private static byte[] exchange(DatagramSocket socket, InetAddress gateway, byte[] request) throws IOException {
        InetSocketAddress server = new InetSocketAddress(gateway, 5351); byte[] buffer = new byte[1100];
        for (int wait = 250; wait <= 500; wait *= 2) {
            socket.send(new DatagramPacket(request, request.length, server)); long until = System.nanoTime() + wait * 1_000_000L;
            try {
                while (true) {
                    socket.setSoTimeout((int) Math.max(1, (until - System.nanoTime()) / 1_000_000)); DatagramPacket packet = new DatagramPacket(buffer, buffer.length); socket.receive(packet);
                    if (server.equals(packet.getSocketAddress())) return Arrays.copyOf(buffer, packet.getLength());
                }
            } catch (SocketTimeoutException retry) {}
        }
        throw new SocketTimeoutException("No mapping answer");
    }
}
