/*
 * Exercises the directory lookup that turns a room name into a voice route, and the node choice
 * made from that route. A local HTTP server answers /route with one fixed JSON route and /down
 * with 503. The tests cover failover to a backup directory, an answer kept by a warmup after the
 * server stops, and NodeSelection keeping the official control address until it is marked failed.
 * ConnectionTrace records each stage, and the assertions read its events as stage, result and
 * code.
 */
package dev.branovan.everywhere.core;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class NetworkDirectoryTest {
    private static final String ANSWER = "{\"control\":\"ws://127.0.0.1:8765/voice\",\"probes\":[{\"control\":\"ws://127.0.0.1:8767/voice\",\"udpPort\":8766}]}";
    /**
     * What ANSWER must parse into: the top-level control address, plus one probe with its control
     * address and UDP port.
     */
    private static final NetworkDirectory.Route ROUTE = new NetworkDirectory.Route(URI.create("ws://127.0.0.1:8765/voice"),
            List.of(new NetworkDirectory.Probe(URI.create("ws://127.0.0.1:8767/voice"), 8766)));

    private static HttpServer directory(AtomicInteger hits, List<String> queries) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // A length of -1 sends the 503 with no body.
        server.createContext("/down", exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
        server.createContext("/route", exchange -> {
            hits.incrementAndGet(); queries.add(exchange.getRequestURI().getRawQuery());
            byte[] body = ANSWER.getBytes(StandardCharsets.UTF_8); exchange.sendResponseHeaders(200, body.length); exchange.getResponseBody().write(body); exchange.close();
        });
        server.start(); return server;
    }

    @Test void lookupTakesTheBackupWhenTheFirstDirectoryFails() throws Exception {
        // A copy-on-write list, because the server's handler thread adds queries while the test
        // thread reads them.
        List<String> queries = new java.util.concurrent.CopyOnWriteArrayList<>(); HttpServer server = directory(new AtomicInteger(), queries);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ConnectionTrace trace = new ConnectionTrace();
            assertEquals(ROUTE, NetworkDirectory.lookup(List.of(URI.create(base + "/down"), URI.create(base + "/route?v=1")), "play.example.net", trace).get(10, TimeUnit.SECONDS));
            // The lookup keeps the directory's own v=1 and appends room=, and /down never reaches
            // the /route handler, so exactly one query is recorded.
            assertEquals(List.of("v=1&room=play.example.net"), queries);
            List<String> events = trace.snapshot().stream().map(e -> e.stage() + " " + e.result() + " " + e.code()).toList();
            // The first directory fails twice: its HTTP stage with code 503, then the directory as
            // a whole with -1, before the second directory succeeds. containsAll ignores order and
            // any extra events.
            assertTrue(events.containsAll(List.of("DIRECTORY_1_HTTP FAILED 503", "DIRECTORY_1 FAILED -1", "DIRECTORY_2 SUCCESS -1")), events.toString());
        } finally { server.stop(0); }
    }

    @Test void lookupAnswersFromTheWarmAnswerWhenTheDirectoryIsGone() throws Exception {
        AtomicInteger hits = new AtomicInteger(); HttpServer server = directory(hits, new java.util.concurrent.CopyOnWriteArrayList<>());
        List<URI> directories = List.of(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/route"));
        try (NetworkDirectory.Warmup warmup = NetworkDirectory.keepWarm(directories, "warm")) {
            // Polls for up to 5 seconds (500 × 10 ms) for the warmup's first request, then waits
            // 200 ms more before stopping the server.
            for (int i = 0; i < 500 && hits.get() == 0; i++) Thread.sleep(10);
            Thread.sleep(200); server.stop(0);
            CompletableFuture<NetworkDirectory.Route> lookup = NetworkDirectory.lookup(directories, "warm", new ConnectionTrace());
            // Being done at once, with the server already stopped, shows that the route came from
            // the warm answer and not from a request.
            assertTrue(lookup.isDone()); assertEquals(ROUTE, lookup.get());
        } finally { server.stop(0); }
    }

    @Test void nodeSelectionKeepsTheDirectoryNodeUntilItFails() {
        ConnectionTrace trace = new ConnectionTrace(); NetworkDirectory.Route route = new NetworkDirectory.Route(URI.create("ws://127.0.0.1:1/kept"), ROUTE.probes());
        // With no failure recorded for this control address, select returns the very same Route
        // object and logs OFFICIAL.
        assertSame(route, NodeSelection.select(route, trace));
        assertEquals("NODE_SELECTION OFFICIAL", trace.snapshot().get(0).stage() + " " + trace.snapshot().get(0).result());
    }

    /** The failed probe is listed first and answers too, so it would win if it were asked. */
    @Test void nodeSelectionTakesTheAnsweringProbeAfterAFailure() throws Exception {
        // Two loopback UDP sockets: stun answers each request through Stun.response, and silent
        // never replies.
        try (DatagramSocket stun = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")); DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            Thread responder = RuntimeCompat.start("test-stun", () -> {
                byte[] buffer = new byte[64];
                // Loops until closing the socket makes receive throw, which ends the thread.
                try { while (true) { DatagramPacket packet = new DatagramPacket(buffer, buffer.length); stun.receive(packet);
                    byte[] answer = Stun.response(Arrays.copyOf(buffer, packet.getLength()), (InetSocketAddress) packet.getSocketAddress());
                    stun.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress())); } } catch (Exception closed) {}
            });
            URI official = URI.create("ws://127.0.0.1:1/official"), bad = URI.create("ws://127.0.0.1:2/bad"), good = URI.create("ws://127.0.0.1:3/good");
            // bad and good share the answering socket, so only the failure mark on bad explains
            // why good wins; silent, between them, never answers.
            List<NetworkDirectory.Probe> probes = List.of(new NetworkDirectory.Probe(bad, stun.getLocalPort()),
                    new NetworkDirectory.Probe(URI.create("ws://127.0.0.1:4/silent"), silent.getLocalPort()), new NetworkDirectory.Probe(good, stun.getLocalPort()));
            // Marking both the official address and bad as failed makes select look past each of
            // them.
            NodeSelection.failed(official); NodeSelection.failed(bad); ConnectionTrace trace = new ConnectionTrace();
            assertEquals(new NetworkDirectory.Route(good, probes), NodeSelection.select(new NetworkDirectory.Route(official, probes), trace));
            assertTrue(trace.snapshot().stream().anyMatch(e -> e.stage().equals("NODE_SELECTION") && e.result().equals("ALTERNATE")));
            // Closing stun breaks the responder's receive loop, and join waits up to a second for
            // the thread to end.
            stun.close(); responder.join(1000);
        }
    }
}
