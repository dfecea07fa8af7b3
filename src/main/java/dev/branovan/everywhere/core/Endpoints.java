/*
 * Converts endpoints between JSON objects with "ip" and "port" fields and socket addresses, and
 * decides which addresses are public. read accepts only numeric IP literals and public addresses,
 * or loopback in local tests. isPublic is also the filter the other network code applies.
 */
package dev.branovan.everywhere.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public final class Endpoints {
    private Endpoints() {}

    public static InetSocketAddress read(JsonObject json, boolean localTest) {
        try {
            String value = Wire.string(json, "ip", 45);
            // The text must already be a literal before getByName runs, so no name lookup ever
            // happens; a colon selects the IPv6 form, limited to hex digits and colons.
            if (value.contains(":")) {
                if (!value.matches("[0-9a-fA-F:]+")) throw new IllegalArgumentException("Not an IPv6 literal");
            } else if (value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
                for (String octet : value.split("\\."))
                    if (Integer.parseInt(octet) > 255) throw new IllegalArgumentException("IPv4 range");
            } else throw new IllegalArgumentException("Not an IPv4 literal");
            InetAddress address = InetAddress.getByName(value);
            if (!(json.get("port") instanceof JsonPrimitive portValue)) throw new IllegalArgumentException("Port");
            int port = portValue.getAsInt();
            // Ports 0 and 70000 both fail; loopback passes only with localTest, and any other
            // address must pass isPublic.
            if (port < 1 || port > 65535 || (!isPublic(address) && !(localTest && address.isLoopbackAddress())))
                throw new IllegalArgumentException("Non-public candidate");
            return new InetSocketAddress(address, port);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Invalid IP literal");
        }
    }

    public static JsonObject write(InetSocketAddress endpoint) {
        JsonObject j = new JsonObject();
        j.addProperty("ip", endpoint.getAddress().getHostAddress());
        j.addProperty("port", endpoint.getPort());
        return j;
    }

    public static boolean isPublic(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isSiteLocalAddress()
                || address.isLinkLocalAddress() || address.isMulticastAddress()) return false;
        byte[] a = address.getAddress();
        int first = a[0] & 255, second = a[1] & 255;
        // IPv6 counts only inside 2000::/3 minus 2001:db8::/32; for 2001:db8::1 the bytes 20 01 0d
        // b8 match the exclusion, giving false.
        if (a.length == 16) return (first & 0xe0) == 0x20 && !(first == 0x20 && second == 0x01
                && (a[2] & 255) == 0x0d && (a[3] & 255) == 0xb8);
        return first != 0 && first < 224 && !(first == 100 && second >= 64 && second <= 127)
                && !(first == 192 && (second == 0 || second == 2))
                && !(first == 198 && (second == 18 || second == 19 || second == 51 && (a[2] & 255) == 100))
                && !(first == 203 && second == 0 && (a[2] & 255) == 113);
    }
}
