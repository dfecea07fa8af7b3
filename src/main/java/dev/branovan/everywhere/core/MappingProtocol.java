/*
 * Builds and checks the port-mapping messages of PCP and NAT-PMP for one internal port and
 * protocol. pcp and pmp build the requests; pcpReply, pmpAddress and pmpReply check responses and
 * turn them into a Lease. Every reply is validated field by field and ends in lease, which
 * requires a public address, a non-zero port and 30 to 3600 seconds. Any mismatch throws
 * IllegalArgumentException.
 */
package dev.branovan.everywhere.core;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class MappingProtocol {
    record Lease(InetSocketAddress external, int seconds) {}

    static byte[] pcp(Inet4Address local, int port, boolean tcp, byte[] nonce, int externalPort, int seconds) {
        // The requested lifetime is capped at 120 seconds and the nonce must be 12 bytes; a
        // suggested external port of 0 is allowed.
        if (nonce.length != 12 || port < 1 || port > 65535 || externalPort < 0 || externalPort > 65535
                || seconds < 0 || seconds > 120) throw new IllegalArgumentException("Mapping request");
        ByteBuffer b = ByteBuffer.allocate(60);
        // Header: version 2, opcode 1, two reserved bytes, then the lifetime.
        b.put((byte) 2).put((byte) 1).putShort((short) 0).putInt(seconds);
        // The client address goes in as an IPv4-mapped IPv6 address: ten zero bytes, 0xffff, then
        // the four IPv4 bytes.
        b.put(new byte[10]).putShort((short) -1).put(local.getAddress());
        b.put(nonce).put((byte) (tcp ? 6 : 17)).put(new byte[3]);
        b.putShort((short) port).putShort((short) externalPort).put(new byte[10]).putShort((short) -1).putInt(0);
        return b.array();
    }

    static Lease pcpReply(byte[] response, int port, boolean tcp, byte[] nonce) {
        if (response.length < 60 || response.length > 1100) throw new IllegalArgumentException("PCP size");
        ByteBuffer b = ByteBuffer.wrap(response);
        // Version 2, opcode 0x81 and a zero result code are required, so any error reply is
        // rejected.
        if (b.get() != 2 || b.get() != (byte) 0x81 || b.get() != 0 || b.get() != 0)
            throw new IllegalArgumentException("PCP response");
        long lifetime = Integer.toUnsignedLong(b.getInt());
        // Offsets follow the request layout: nonce at 24, protocol at 36, internal port at 40,
        // external port at 42, address from 44 to 60.
        b.position(24); byte[] actual = new byte[12]; b.get(actual);
        if (!Arrays.equals(actual, nonce) || b.get() != (byte) (tcp ? 6 : 17))
            throw new IllegalArgumentException("PCP binding");
        b.position(40);
        if (Short.toUnsignedInt(b.getShort()) != port) throw new IllegalArgumentException("PCP internal port");
        int externalPort = Short.toUnsignedInt(b.getShort());
        byte[] address = new byte[16]; b.get(address);
        // An IPv4-mapped external address is turned into an IPv4 address by getByAddress, so
        // isPublic checks it with the IPv4 rules.
        return lease(address, externalPort, lifetime);
    }

    static byte[] pmp(int port, boolean tcp, int externalPort, int seconds) {
        if (port < 1 || port > 65535 || externalPort < 0 || externalPort > 65535 || seconds < 0 || seconds > 120)
            throw new IllegalArgumentException("Mapping request");
        // 12-byte NAT-PMP request: version 0, opcode 1 for UDP or 2 for TCP, reserved, internal
        // port, suggested external port, lifetime.
        return ByteBuffer.allocate(12).put((byte) 0).put((byte) (tcp ? 2 : 1)).putShort((short) 0)
                .putShort((short) port).putShort((short) externalPort).putInt(seconds).array();
    }

    static Inet4Address pmpAddress(byte[] response) {
        // The external-address reply must be exactly 12 bytes with opcode 0x80 and result 0; the
        // address sits in bytes 8 to 12.
        if (response.length != 12 || response[0] != 0 || response[1] != (byte) 0x80
                || response[2] != 0 || response[3] != 0) throw new IllegalArgumentException("NAT-PMP address");
        try {
            var address = (Inet4Address) InetAddress.getByAddress(Arrays.copyOfRange(response, 8, 12));
            if (!Endpoints.isPublic(address)) throw new IllegalArgumentException("Non-public external address");
            return address;
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static Lease pmpReply(byte[] response, int port, boolean tcp, Inet4Address address) {
        // The mapping reply opcode is the request opcode plus 128, so 130 for TCP and 129 for UDP.
        if (response.length != 16 || response[0] != 0 || response[1] != (byte) (tcp ? 130 : 129)
                || response[2] != 0 || response[3] != 0) throw new IllegalArgumentException("NAT-PMP response");
        ByteBuffer b = ByteBuffer.wrap(response);
        b.position(8);
        if (Short.toUnsignedInt(b.getShort()) != port) throw new IllegalArgumentException("NAT-PMP internal port");
        int external = Short.toUnsignedInt(b.getShort());
        long lifetime = Integer.toUnsignedLong(b.getInt());
        return lease(address.getAddress(), external, lifetime);
    }

    private static Lease lease(byte[] address, int port, long seconds) {
        try {
            InetAddress ip = InetAddress.getByAddress(address);
            // An out-of-range lifetime is rejected rather than clamped; for example, 20 or 7200
            // seconds throws.
            if (port == 0 || seconds < 30 || seconds > 3600 || !Endpoints.isPublic(ip))
                throw new IllegalArgumentException("Invalid mapping lease");
            return new Lease(new InetSocketAddress(ip, port), (int) Math.min(seconds, 3600));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
