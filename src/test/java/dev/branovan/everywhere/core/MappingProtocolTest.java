/*
 * Feeds hand-built PCP and NAT-PMP replies to MappingProtocol's parsers. Each accepted reply must
 * yield the same lease, and each refused one must throw IllegalArgumentException. Every refusal
 * changes one field from the accepted reply, so a failure points at the single check that gave
 * way. NAT-PMP takes two replies: the external address is read from its own reply and then passed
 * to the mapping-reply parser.
 */
package dev.branovan.everywhere.core;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class MappingProtocolTest {
    private static final byte[] NONCE = HexFormat.of().parseHex("0102030405060708090a0b0c");
    /**
     * Both protocols must produce this lease: the external endpoint in the replies and the
     * 120-second lifetime the builders write.
     */
    private static final MappingProtocol.Lease LEASE = new MappingProtocol.Lease(new InetSocketAddress("198.20.0.2", 40000), 120);

    /** A PCP MAP reply: version 2, opcode 0x81, reserved, result; lifetime at 4; nonce at 24, protocol at 36; ports at 40 and 42; address at 44 as ::ffff:a.b.c.d. */
    private static byte[] pcp(int result, int seconds, byte[] nonce, int protocol, int internal, String external) throws Exception {
        // Lays out 60 bytes. putInt(7) fills bytes 8 to 11 and twelve zero bytes reach the nonce
        // at 24. Three zero bytes follow the protocol, the external port is always 40000, and ten
        // zeros plus 0xffff precede the four address bytes.
        return ByteBuffer.allocate(60).put((byte) 2).put((byte) 0x81).put((byte) 0).put((byte) result).putInt(seconds).putInt(7).put(new byte[12]).put(nonce)
                .put((byte) protocol).put(new byte[3]).putShort((short) internal).putShort((short) 40000).put(new byte[10]).putShort((short) -1).put(InetAddress.getByName(external).getAddress()).array();
    }

    /** A NAT-PMP mapping reply: version 0, opcode (129 UDP, 130 TCP), result at 2, epoch at 4, ports at 8 and 10, lifetime at 12. */
    private static byte[] pmp(int opcode, int result, int internal) {
        // Writes the 16-byte mapping reply with a fixed 120-second lifetime, so only the PCP cases
        // exercise the lifetime bounds.
        return ByteBuffer.allocate(16).put((byte) 0).put((byte) opcode).putShort((short) result).putInt(7).putShort((short) internal).putShort((short) 40000).putInt(120).array();
    }

    private static byte[] pmpAddress(int result, String address) throws Exception {
        return ByteBuffer.allocate(12).put((byte) 0).put((byte) 0x80).putShort((short) result).putInt(7).put(InetAddress.getByName(address).getAddress()).array();
    }

    /**
     * Every refusal must be an IllegalArgumentException; the reason string is only the assertion's
     * message.
     */
    private static void refused(String why, Executable read) { assertThrows(IllegalArgumentException.class, read, why); }

    @Test void repliesGiveALeaseOnlyForOurRequestAndAUsableGrant() throws Exception {
        // Protocol 17 is UDP, which matches the false passed for the TCP flag.
        assertEquals(LEASE, MappingProtocol.pcpReply(pcp(0, 120, NONCE, 17, 40000, "198.20.0.2"), 40000, false, NONCE));
        refused("other nonce", () -> MappingProtocol.pcpReply(pcp(0, 120, new byte[12], 17, 40000, "198.20.0.2"), 40000, false, NONCE));
        refused("UDP granted for a TCP request", () -> MappingProtocol.pcpReply(pcp(0, 120, NONCE, 17, 40000, "198.20.0.2"), 40000, true, NONCE));
        refused("result 2 (not authorized)", () -> MappingProtocol.pcpReply(pcp(2, 120, NONCE, 17, 40000, "198.20.0.2"), 40000, false, NONCE));
        refused("other internal port", () -> MappingProtocol.pcpReply(pcp(0, 120, NONCE, 17, 40001, "198.20.0.2"), 40000, false, NONCE));
        refused("private external address", () -> MappingProtocol.pcpReply(pcp(0, 120, NONCE, 17, 40000, "192.168.1.1"), 40000, false, NONCE));
        // 29 and 3601 seconds are refused while 120 passes, so lifetimes just under 30 seconds and
        // just over an hour are out of range.
        refused("lifetime 29 s", () -> MappingProtocol.pcpReply(pcp(0, 29, NONCE, 17, 40000, "198.20.0.2"), 40000, false, NONCE));
        refused("lifetime 3601 s", () -> MappingProtocol.pcpReply(pcp(0, 3601, NONCE, 17, 40000, "198.20.0.2"), 40000, false, NONCE));
        Inet4Address address = (Inet4Address) InetAddress.getByName("198.20.0.2");
        assertEquals(address, MappingProtocol.pmpAddress(pmpAddress(0, "198.20.0.2")));
        refused("address result 3 (network failure)", () -> MappingProtocol.pmpAddress(pmpAddress(3, "198.20.0.2")));
        refused("private address (double NAT)", () -> MappingProtocol.pmpAddress(pmpAddress(0, "10.0.0.1")));
        // Opcode 129 is the UDP mapping reply, and the address taken from the address reply fills
        // the lease's host.
        assertEquals(LEASE, MappingProtocol.pmpReply(pmp(129, 0, 40000), 40000, false, address));
        refused("UDP reply to a TCP request", () -> MappingProtocol.pmpReply(pmp(129, 0, 40000), 40000, true, address));
        refused("mapping result 2 (not authorized)", () -> MappingProtocol.pmpReply(pmp(129, 2, 40000), 40000, false, address));
        refused("other internal port", () -> MappingProtocol.pmpReply(pmp(129, 0, 40001), 40000, false, address));
    }
}
