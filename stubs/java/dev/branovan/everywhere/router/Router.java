// Stands in for the home router's port mapping service (PCP and NAT-PMP on UDP port 5351), written from RouterMapper's and MappingProtocol's side.
package dev.branovan.everywhere.router;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Usage: {@code Router --listen GATEWAY --external IPv4 [--port 5351]}. Each mapping is granted for the lifetime asked,
 * with the external port equal to the internal one (UDP 192.168.77.2:40000 for 120 s gets 198.20.0.2:40000 for 120 s);
 * lifetime 0 removes it. A request it cannot read gets no answer. Replies carry the seconds since the start as epoch.
 */
public final class Router {
    private static final Set<String> mappings = new HashSet<>();

    public static void main(String[] args) throws Exception {
        InetAddress listen = null, external = null; int port = 5351;
        for (int i = 0; i < args.length; i++) switch (args[i]) {
            case "--listen" -> listen = InetAddress.getByName(args[++i]);
            case "--external" -> external = InetAddress.getByName(args[++i]);
            case "--port" -> port = Integer.parseInt(args[++i]);
            default -> throw new IllegalArgumentException("Unknown option " + args[i]);
        }
        if (listen == null || !(external instanceof Inet4Address)) throw new IllegalArgumentException("Usage: Router --listen GATEWAY --external IPv4 [--port 5351]");
        long start = System.currentTimeMillis() / 1000; byte[] buffer = new byte[1100];
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(listen, port))) {
            System.out.println("Router listening on " + listen.getHostAddress() + ":" + port + ", external " + external.getHostAddress());
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length); socket.receive(packet);
                byte[] reply = answer(ByteBuffer.wrap(buffer, 0, packet.getLength()).slice(), packet.getAddress(), external, (int) (System.currentTimeMillis() / 1000 - start));
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        }
    }

    /** PCP MAP: version 2, opcode 1, 60 bytes or more; NAT-PMP: version 0, opcode 0 (2 bytes, the address) or 1 UDP / 2 TCP (12 bytes). */
    private static byte[] answer(ByteBuffer in, InetAddress client, InetAddress external, int epoch) {
        int length = in.remaining(), version = in.get(0), op = in.get(1);
        if (version == 2 && op == 1 && length >= 60) {
            int protocol = in.get(36), internal = Short.toUnsignedInt(in.getShort(40)), lifetime = in.getInt(4);
            if (protocol != 6 && protocol != 17 || internal == 0) return null;
            note("PCP", protocol == 6, client, internal, lifetime, external);
            // The nonce, protocol and reserved bytes (24..39) come back as asked; the address as IPv4-mapped IPv6.
            return ByteBuffer.allocate(60).put((byte) 2).put((byte) 0x81).putShort((short) 0).putInt(lifetime).putInt(epoch).put(new byte[12])
                    .put(in.slice(24, 16)).putShort((short) internal).putShort((short) internal).put(new byte[10]).putShort((short) -1).put(external.getAddress()).array();
        }
        if (version == 0 && op == 0 && length == 2) return ByteBuffer.allocate(12).put((byte) 0).put((byte) 0x80).putShort((short) 0).putInt(epoch).put(external.getAddress()).array();
        if (version == 0 && (op == 1 || op == 2) && length == 12) {
            int internal = Short.toUnsignedInt(in.getShort(4)), lifetime = in.getInt(8); if (internal == 0) return null;
            note("NAT-PMP", op == 2, client, internal, lifetime, external);
            return ByteBuffer.allocate(16).put((byte) 0).put((byte) (op + 128)).putShort((short) 0).putInt(epoch).putShort((short) internal).putShort((short) internal).putInt(lifetime).array();
        }
        return null;
    }

    private static void note(String method, boolean tcp, InetAddress client, int port, int lifetime, InetAddress external) {
        String key = method + (tcp ? " TCP " : " UDP ") + client.getHostAddress() + ":" + port;
        if (lifetime != 0) { mappings.add(key); System.out.println("grant " + key + " -> " + external.getHostAddress() + ":" + port + " for " + Integer.toUnsignedString(lifetime) + " s"); }
        else if (mappings.remove(key)) System.out.println("remove " + key);
    }
}
