/*
 * Tests how TcpDiscovery learns the endpoint a relay sees for a TcpTransport listener, and how bad
 * candidates and an unshareable port are refused. A plain ServerSocket reads the HTTP request
 * head, records it, and answers JSON with the client port it saw. The test passes only when that
 * port is the transport's own listener port.
 */
package dev.branovan.everywhere.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TcpDiscoveryTest {
    /**
     * Permits no peer and has no crypto; these tests need only a transport that listens.
     */
    private static final TcpTransport.Handler NONE = new TcpTransport.Handler() {
        @Override public boolean permits(UUID peer, InetAddress address) { return false; }
        @Override public PeerCrypto crypto(UUID peer) { return null; }
        @Override public void received(Wire.Frame frame, byte[] payload) {}
    };

    /** The server reports the port it sees, which must be the TCP listener's own. */
    @Test void answersTheEndpointTheRelaySees() throws Exception {
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")); TcpTransport transport = new TcpTransport(UUID.randomUUID(), -1, NONE)) {
            CompletableFuture<String> request = new CompletableFuture<>();
            RuntimeCompat.start("test-endpoint", () -> {
                try (Socket socket = relay.accept()) {
                    InputStream input = socket.getInputStream(); StringBuilder head = new StringBuilder();
                    while (!head.toString().endsWith("\r\n\r\n")) head.append((char) input.read());
                    request.complete(head.toString());
                    // getPort is the connecting side's source port, so the answer equals the
                    // transport's port only if discovery connects from the listener's own port.
                    String body = "{\"ip\":\"127.0.0.1\",\"port\":" + socket.getPort() + "}";
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {}
            });
            URI probe = URI.create("ws://127.0.0.1:" + relay.getLocalPort() + "/voice");
            assertEquals(new InetSocketAddress("127.0.0.1", transport.port()), TcpDiscovery.lookup(transport, probe, null));
            // The probe's ws URI becomes a plain GET /endpoint carrying the relay's host and port
            // and Connection: close.
            assertEquals("GET /endpoint HTTP/1.1\r\nHost: 127.0.0.1:" + relay.getLocalPort() + "\r\nConnection: close\r\n\r\n", request.get(1, TimeUnit.SECONDS));
        }
    }

    /** A candidate without a usable port is refused like any other, so the callers that skip bad candidates go on. */
    @Test void refusesACandidateWithoutAUsablePort() {
        // A missing port, an array and an object each fail with IllegalArgumentException, not with
        // some other exception.
        for (String candidate : new String[] {"{\"ip\":\"127.0.0.1\"}", "{\"ip\":\"127.0.0.1\",\"port\":[1,2]}", "{\"ip\":\"127.0.0.1\",\"port\":{}}"})
            assertThrows(IllegalArgumentException.class, () -> Endpoints.read(Wire.parse(candidate), true), candidate);
    }

    @Test void refusesWhenTheListenerPortCannotBeShared() throws Exception {
        // This bind hook always throws BindException, which lookup must report as
        // SharedPortUnavailableException.
        try (TcpTransport transport = new TcpTransport(UUID.randomUUID(), -1, NONE, (socket, port) -> { throw new BindException("taken"); })) {
            assertThrows(TcpTransport.SharedPortUnavailableException.class, () -> TcpDiscovery.lookup(transport, URI.create("ws://127.0.0.1:1/voice"), null));
        }
    }
}
