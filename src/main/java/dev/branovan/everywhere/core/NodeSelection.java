package dev.branovan.everywhere.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import dev.branovan.everywhere.core.ConnectionTrace.Result;
import dev.branovan.everywhere.core.ConnectionTrace.Stage;

/**
 * Picks the relay node. The directory's node is kept unless it failed in the last 5 minutes; then
 * each probe that has not failed gets a STUN binding request and the first to answer within
 * 1.5 s is taken. If node A failed and probes B and C answer in 40 and 20 ms, C is chosen.
 */
public final class NodeSelection {
    private static final Map<URI, Long> FAILED = new ConcurrentHashMap<>();

    private NodeSelection() {}

    public static void failed(URI node) { FAILED.put(node, System.nanoTime() + TimeUnit.MINUTES.toNanos(5)); }

    /** Trace codes are probe indexes from 0; a route without probes comes back as it is, untraced. */
    public static NetworkDirectory.Route select(NetworkDirectory.Route route, ConnectionTrace trace) {
        if (route.probes().isEmpty()) return route;
        if (!failedRecently(route.control())) { trace.record(Stage.NODE_SELECTION, Result.OFFICIAL, -1, null, -1); return route; }
        List<NetworkDirectory.Probe> probes = route.probes(); int count = probes.size();
        InetSocketAddress[] targets = new InetSocketAddress[count]; byte[][] transactions = new byte[count][]; boolean[] traced = new boolean[count];
        long started = System.nanoTime(); int chosen = -1;
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int i = 0; i < count; i++) {
                NetworkDirectory.Probe probe = probes.get(i);
                if (failedRecently(probe.control())) { trace.record(Stage.NODE_PROBE, Result.SKIPPED, -1, null, i); traced[i] = true; continue; }
                try {
                    InetSocketAddress target = new InetSocketAddress(probe.control().getHost(), probe.udpPort()); transactions[i] = Wire.random(12);
                    byte[] request = Stun.request(transactions[i]); socket.send(new DatagramPacket(request, request.length, target)); targets[i] = target;
                } catch (IOException | RuntimeException error) { trace.record(Stage.NODE_PROBE, Result.FAILED, -1, error, i); traced[i] = true; }
            }
            byte[] buffer = new byte[512];
            while (chosen < 0 && Arrays.stream(targets).anyMatch(t -> t != null)) {
                long left = TimeUnit.NANOSECONDS.toMillis(started + TimeUnit.MILLISECONDS.toNanos(1500) - System.nanoTime());
                if (left <= 0) break;
                socket.setSoTimeout((int) left); DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try { socket.receive(packet); } catch (SocketTimeoutException timeout) { break; }
                for (int i = 0; i < count && chosen < 0; i++) if (packet.getSocketAddress().equals(targets[i])) {
                    // A reply that is not the answer to our own transaction is ignored.
                    try { Stun.mapped(Arrays.copyOf(buffer, packet.getLength()), transactions[i]); chosen = i; } catch (IllegalArgumentException ignored) {}
                }
            }
        } catch (IOException error) { trace.record(Stage.NODE_SELECTION, Result.FAILED, elapsed(started), error, -1); return route; }
        for (int i = 0; i < count; i++) if (!traced[i]) trace.record(Stage.NODE_PROBE, i == chosen ? Result.SUCCESS : chosen >= 0 ? Result.SKIPPED : Result.TIMEOUT, i == chosen ? elapsed(started) : -1, null, i);
        if (chosen < 0) { trace.record(Stage.NODE_SELECTION, Result.RETAINED, elapsed(started), null, -1); return route; }
        trace.record(Stage.NODE_SELECTION, Result.ALTERNATE, elapsed(started), null, chosen);
        return new NetworkDirectory.Route(probes.get(chosen).control(), probes);
    }

    private static boolean failedRecently(URI node) {
        Long until = FAILED.get(node);
        if (until == null) return false;
        if (until - System.nanoTime() > 0) return true;
        FAILED.remove(node, until); return false;
    }

    private static long elapsed(long started) { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started); }
}
