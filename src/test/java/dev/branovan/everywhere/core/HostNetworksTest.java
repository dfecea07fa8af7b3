package dev.branovan.everywhere.core;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;

import org.junit.jupiter.api.Test;

class HostNetworksTest {
    /** A /proc/net/route line: Iface, Destination, Gateway, Flags, RefCnt, Use, Metric, Mask, MTU, Window, IRTT; addresses in little-endian hex. */
    private static String route(String name, String destination, String gateway, String flags, String mask) {
        // Joins the fields with tabs in /proc/net/route order; RefCnt, Use, MTU, Window and IRTT
        // are zero and Metric is 100, and no assertion varies these fields.
        return String.join("\t", name, destination, gateway, flags, "0", "0", "100", mask, "0", "0", "0");
    }

    /** The link 192.168.1.20/24 on one interface: "0101A8C0" is 192.168.1.1, flags 0003 are up (1) and gateway (2). */
    @Test void takesTheDefaultGatewayOnlyInsideTheLinksSubnet() throws Exception {
        // Prefers the loopback interface and otherwise takes the first interface the system lists,
        // because the parser needs a real interface name to match; the link's address comes from
        // the test, not from the interface.
        NetworkInterface network = NetworkInterface.getByName("lo") != null ? NetworkInterface.getByName("lo") : NetworkInterface.getNetworkInterfaces().nextElement();
        String name = network.getName();
        var link = new HostNetworks.Link(network, (Inet4Address) InetAddress.getByName("192.168.1.20"), (short) 24); List<HostNetworks.Link> links = List.of(link);
        // Only the first call carries this header, so the parser must pass over it and still find
        // the route; every later call passes a bare route line.
        String header = "Iface\tDestination\tGateway \tFlags\tRefCnt\tUse\tMetric\tMask\t\tMTU\tWindow\tIRTT\n";
        assertEquals(List.of(new HostNetworks.Gateway(link, (Inet4Address) InetAddress.getByName("192.168.1.1"))),
                HostNetworks.parseLinux(header + route(name, "00000000", "0101A8C0", "0003", "00000000"), links));
        assertEquals(List.of(), HostNetworks.parseLinux(route(name, "00000000", "0101A8C0", "0001", "00000000"), links), "up but no gateway flag");
        assertEquals(List.of(), HostNetworks.parseLinux(route(name, "0000000A", "0101A8C0", "0003", "000000FF"), links), "route to 10.0.0.0/8, not default");
        assertEquals(List.of(), HostNetworks.parseLinux(route(name, "00000000", "0102A8C0", "0003", "00000000"), links), "192.168.2.1 is outside the link");
        // Appending x gives an interface name that no link has.
        assertEquals(List.of(), HostNetworks.parseLinux(route(name + "x", "00000000", "0101A8C0", "0003", "00000000"), links), "another interface");
        assertEquals(List.of(), HostNetworks.parseLinux(route(name, "00000000", "1401A8C0", "0003", "00000000"), links), "the host's own address");
    }
}
