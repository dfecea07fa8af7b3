/*
 * Inspects the host's network setup: the private IPv4 subnets it sits on, its public addresses,
 * and the default gateways of those subnets. links supplies the Link list that gateways and its
 * two parsers match routes against. Gateways come from the Linux route file or from the Windows or
 * BSD/macOS route command, run with a time and size cap. Every lookup returns an empty or partial
 * list instead of throwing when the system refuses.
 */
package dev.branovan.everywhere.core;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

final class HostNetworks {
    /**
     * An interface's IPv4 address with its prefix length; contains tests whether another address
     * lies in the same subnet.
     */
    record Link(NetworkInterface network, Inet4Address address, short prefix) {
        boolean contains(InetAddress other) {
            return subnet(address, other, prefix);
        }
    }

    record Gateway(Link link, Inet4Address address) {}

    /**
     * Keeps up, non-loopback interfaces and their private IPv4 addresses with a prefix from 1 to
     * 31, at most eight; a SocketException returns whatever was gathered so far.
     */
    static List<Link> links() {
        List<Link> result = new ArrayList<>();
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InterfaceAddress address : network.getInterfaceAddresses())
                    if (address.getAddress() instanceof Inet4Address v4 && privateAddress(v4)
                            && address.getNetworkPrefixLength() > 0 && address.getNetworkPrefixLength() < 32
                            && result.size() < 8)
                        result.add(new Link(network, v4, address.getNetworkPrefixLength()));
            }
        } catch (SocketException ignored) {}
        return List.copyOf(result);
    }

    static boolean privateAddress(InetAddress address) {
        byte[] a = address.getAddress();
        if (a.length != 4) return false;
        int x = a[0] & 255, y = a[1] & 255;
        // Accepts 10/8, 172.16/12, 192.168/16 and 100.64/10; the last is the range isPublic
        // rejects without counting it private.
        return x == 10 || x == 172 && y >= 16 && y <= 31 || x == 192 && y == 168
                || x == 100 && y >= 64 && y <= 127;
    }

    static boolean subnet(InetAddress a, InetAddress b, int prefix) {
        byte[] x = a.getAddress(), y = b.getAddress();
        if (x.length != y.length || prefix < 1 || prefix > x.length * 8) return false;
        for (int i = 0; i < x.length; i++) {
            // Masks byte by byte: with prefix 20, byte 2 gets 4 bits (mask 0xf0) and byte 3 gets 0
            // bits, so it is ignored.
            int bits = Math.min(8, Math.max(0, prefix - i * 8));
            int mask = bits == 0 ? 0 : (0xff << 8 - bits) & 0xff;
            if ((x[i] & mask) != (y[i] & mask)) return false;
        }
        return true;
    }

    static InetAddress broadcast(Link link) {
        // Prefixes 31 and 32 leave no host bits to set, so no broadcast address is given.
        if (link.prefix() < 1 || link.prefix() > 30) return null;
        byte[] bytes = link.address().getAddress();
        for (int i = 0; i < 4; i++) {
            int bits = Math.min(8, Math.max(0, link.prefix() - i * 8));
            bytes[i] |= (byte) (bits == 8 ? 0 : (1 << 8 - bits) - 1);
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    static List<InetAddress> publicAddresses() {
        var result = new LinkedHashSet<InetAddress>();
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                // A LinkedHashSet keeps the first eight distinct public addresses in interface
                // order, each rebuilt from its raw bytes alone.
                for (InetAddress address : Collections.list(network.getInetAddresses()))
                    if (Endpoints.isPublic(address) && result.size() < 8)
                        result.add(InetAddress.getByAddress(address.getAddress()));
            }
        } catch (IOException ignored) {}
        return List.copyOf(result);
    }

    static List<Gateway> gateways(List<Link> links) {
        // A missing os.name becomes the empty string, matching no branch and yielding an empty
        // list; any exception while reading or running a command also gives an empty list.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        try {
            if (os.contains("linux"))
                return parseLinux(Files.readString(Path.of("/proc/net/route")), links);
            if (os.contains("win")) {
                String root = System.getenv("SystemRoot");
                if (root == null) return List.of();
                return parseNumericRoutes(command(Path.of(root, "System32", "route.exe").toString(), "PRINT", "-4"), links);
            }
            if (os.contains("mac") || os.contains("bsd"))
                return parseNumericRoutes(command("/usr/sbin/netstat", "-rn", "-f", "inet"), links);
        } catch (Exception ignored) {}
        return List.of();
    }

    static InetAddress sourceFor(InetAddress destination) {
        // Connecting a UDP socket sends nothing but makes the system pick a route, so the local
        // address is the source it would use; failure yields null.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(destination, 443);
            return socket.getLocalAddress();
        } catch (SocketException e) {
            return null;
        }
    }

    static List<Gateway> parseLinux(String text, List<Link> links) {
        LinkedHashSet<Gateway> result = new LinkedHashSet<>();
        for (String line : text.split("\\R")) {
            String[] c = line.trim().split("\\s+");
            // Only the default route passes: destination (column 1) and mask (column 7) both all
            // zero.
            if (c.length < 8 || !c[1].equals("00000000") || !c[7].equals("00000000")) continue;
            try {
                // Both low flag bits must be set, marking a route that is up and goes through a
                // gateway.
                if ((Integer.parseInt(c[3], 16) & 3) != 3) continue;
                long value = Long.parseLong(c[2], 16);
                byte[] bytes = new byte[4];
                for (int i = 0; i < 4; i++) bytes[i] = (byte) (value >>> 8 * i);
                Inet4Address gateway = (Inet4Address) InetAddress.getByAddress(bytes);
                for (Link link : links)
                    if (link.network().getName().equals(c[0]) && link.contains(gateway)
                            && privateAddress(gateway) && !gateway.equals(link.address()))
                        result.add(new Gateway(link, gateway));
            } catch (IllegalArgumentException | UnknownHostException ignored) {}
        }
        return result.stream().limit(2).toList();
    }

    static List<Gateway> parseNumericRoutes(String text, List<Link> links) {
        var result = new LinkedHashSet<Gateway>();
        for (String line : text.split("\\R")) {
            var c = line.trim().split("\\s+");
            if (c.length < 3 || !(c[0].equals("default") || c[0].equals("0.0.0.0") && c[1].equals("0.0.0.0"))) continue;
            String value = c[c[0].equals("default") ? 1 : 2];
            // A dotted-quad check before getByName ensures the text is parsed as a literal, never
            // looked up as a name.
            if (!value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) continue;
            try {
                var address = InetAddress.getByName(value);
                if (!(address instanceof Inet4Address v4) || !privateAddress(v4)) continue;
                for (Link link : links)
                    if (link.contains(v4) && !link.address().equals(v4)) result.add(new Gateway(link, v4));
            } catch (UnknownHostException ignored) {}
        }
        return result.stream().limit(2).toList();
    }

    private static String command(String... args) throws IOException, InterruptedException, ExecutionException {
        Process process = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The output is read while the command runs, since a command whose output fills the pipe
        // waits for a reader and would never exit.
        FutureTask<byte[]> output = new FutureTask<>(() -> process.getInputStream().readNBytes(65537));
        RuntimeCompat.start("everywhere-routes", output);
        try {
            // After 1500 ms the command gets an empty result; the finally block kills the process
            // on every path, which also ends its output stream for the reader.
            if (!process.waitFor(1500, TimeUnit.MILLISECONDS)) return "";
            byte[] bytes = output.get();
            return process.exitValue() == 0 && bytes.length <= 65536
                    ? new String(bytes, StandardCharsets.UTF_8) : "";
        } finally {process.destroyForcibly();}
    }
}
