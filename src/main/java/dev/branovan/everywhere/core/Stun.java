/*
 * Builds and reads STUN Binding messages. request makes a 20-byte header with no attributes.
 * response answers such a request with an XOR-MAPPED-ADDRESS of the sender. mapped pulls that
 * address back out of a response whose transaction id matches.
 */
package dev.branovan.everywhere.core;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Minimal RFC 5389 Binding helper. */
public final class Stun {
    /**
     * The magic cookie sits at offset 4 of every message, and its upper 16 bits (0x2112) are XORed
     * with the port.
     */
    private static final int COOKIE = 0x2112A442;

    private Stun() {}

    public static byte[] request(byte[] transaction) {
        if (transaction.length != 12) throw new IllegalArgumentException("STUN transaction");
        // Type 0x0001 is a Binding request, and a length of 0 means no attributes follow the
        // 12-byte transaction id.
        return ByteBuffer.allocate(20).putShort((short) 0x0001).putShort((short) 0).putInt(COOKIE).put(transaction).array();
    }

    public static boolean isMessage(byte[] bytes) {
        // A STUN message has its two top bits clear and the cookie at offset 4, which separates it
        // from other datagrams on the same socket.
        return bytes.length >= 20 && (bytes[0] & 0xC0) == 0 && ByteBuffer.wrap(bytes).getInt(4) == COOKIE;
    }

    public static boolean isRequest(byte[] bytes) {
        // The first int packs the type 0x0001 with a length of 0, so a request that carries any
        // attribute is rejected.
        return isMessage(bytes) && bytes.length == 20 && ByteBuffer.wrap(bytes).getInt(0) == 0x00010000;
    }

    public static byte[] response(byte[] request, InetSocketAddress source) {
        if (!isRequest(request)) throw new IllegalArgumentException("STUN request");
        byte[] address = source.getAddress().getAddress();
        // The mask is the cookie followed by the transaction id. An IPv4 address uses only its
        // first 4 bytes (the cookie), while an IPv6 address uses all 16.
        byte[] mask = Arrays.copyOfRange(request, 4, 20);
        int length = address.length;
        // Size is 20 header bytes plus 8 bytes of attribute header, family and port, plus the
        // address. For IPv4 that is 32 bytes in total with a message length of 12.
        ByteBuffer response = ByteBuffer.allocate(28 + length)
                .putShort((short) 0x0101).putShort((short) (8 + length)).putInt(COOKIE).put(request, 8, 12)
                .putShort((short) 0x0020).putShort((short) (4 + length)).put((byte) 0)
                .put((byte) (length == 4 ? 0x01 : 0x02)).putShort((short) (source.getPort() ^ (COOKIE >>> 16)));
        for (int i = 0; i < length; i++) response.put((byte) (address[i] ^ mask[i]));
        return response.array();
    }

    public static InetSocketAddress mapped(byte[] bytes, byte[] transaction) {
        if (!isMessage(bytes) || transaction.length != 12 || bytes.length > 128) throw new IllegalArgumentException("STUN size");
        ByteBuffer input = ByteBuffer.wrap(bytes);
        // Only a Binding success (0x0101) is accepted, and only when its declared length covers
        // the whole body exactly and it echoes the caller's transaction id.
        if (input.getShort() != 0x0101 || Short.toUnsignedInt(input.getShort()) != bytes.length - 20 || !Arrays.equals(transaction, Arrays.copyOfRange(bytes, 8, 20))) {
            throw new IllegalArgumentException("STUN response");
        }
        input.position(20);
        while (input.remaining() >= 4) {
            int type = Short.toUnsignedInt(input.getShort());
            int length = Short.toUnsignedInt(input.getShort());
            if (length > input.remaining()) throw new IllegalArgumentException("STUN attribute size");
            // Attribute values are padded to 4 bytes. A length of 5 moves the next attribute 8
            // bytes past the value start.
            int next = input.position() + ((length + 3) & ~3);
            if (next > bytes.length) throw new IllegalArgumentException("STUN padding");
            if (type == 0x0020) {
                if (length != 8 && length != 20) throw new IllegalArgumentException("STUN address size");
                if (input.get() != 0) throw new IllegalArgumentException("STUN reserved");
                int family = input.get() & 0xff;
                int port = Short.toUnsignedInt(input.getShort()) ^ (COOKIE >>> 16);
                int addressLength = family == 1 ? 4 : family == 2 ? 16 : 0;
                if (addressLength == 0 || length != addressLength + 4 || port == 0) throw new IllegalArgumentException("STUN address family");
                byte[] address = new byte[addressLength];
                byte[] mask = Arrays.copyOfRange(bytes, 4, 20);
                for (int i = 0; i < address.length; i++) address[i] = (byte) (input.get() ^ mask[i]);
                try { return new InetSocketAddress(InetAddress.getByAddress(address), port); }
                catch (UnknownHostException impossible) { throw new IllegalArgumentException(impossible); }
            }
            input.position(next);
        }
        // Reached when every attribute has been walked without finding an XOR-MAPPED-ADDRESS
        // (0x0020).
        throw new IllegalArgumentException("Missing STUN mapped address");
    }
}
