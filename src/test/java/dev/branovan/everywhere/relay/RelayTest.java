/*
 * Each test starts its own Relay, connects VoiceClients to its control address, tells each client
 * that the other is nearby, and then resends audio until a frame arrives. The shared listener
 * turns every received frame into a "Name:text" string, adding ":end" for end frames, and puts it
 * on that client's queue. The listener also completes the client's future with the close reason.
 * Assertions then check the route each client reports, its packet counters, and session
 * replacement.
 */
package dev.branovan.everywhere.relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.branovan.everywhere.core.ConnectionTrace;
import dev.branovan.everywhere.core.VoiceClient;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Two VoiceClients talk through the relay stand-in on free loopback ports. */
@Timeout(30)
class RelayTest {
    /**
     * Bundles a connected client with its player id, its queue of heard frames, and the future
     * that receives the close reason.
     */
    record Client(VoiceClient voice, UUID player, LinkedBlockingQueue<String> heard, CompletableFuture<String> closed) {}
    private Relay relay;

    /**
     * The null check covers a test that failed before Relay.start returned.
     */
    @AfterEach void stop() throws Exception { if (relay != null) relay.close(); }

    private Client client(String name, boolean direct, boolean udp, boolean online, VoiceClient.Resumption previous) throws Exception {
        // nameUUIDFromBytes gives the same id for the same name, so both "Alice" clients in the
        // resumption test share one player id.
        UUID player = UUID.nameUUIDFromBytes(name.getBytes());
        var heard = new LinkedBlockingQueue<String>(); var closed = new CompletableFuture<String>();
        VoiceClient.Listener listener = new VoiceClient.Listener() {
            @Override public void audio(VoiceClient.PeerInfo peer, long sequence, int distance, byte[] opus, boolean end) { heard.add(peer.name() + ":" + new String(opus) + (end ? ":end" : "")); }
            @Override public void closed(String reason) { closed.complete(reason); }
        };
        // The challenge callback completes at once with the given online flag for every challenge.
        var voice = new VoiceClient(relay.control(), null, new VoiceClient.Identity(player, name, player, name, "room", "minecraft:overworld"),
                direct, udp, challenge -> CompletableFuture.completedFuture(online), listener, List.of(), previous, new ConnectionTrace());
        // A connect that takes longer than 10 s throws TimeoutException and fails the test.
        voice.connect().get(10, TimeUnit.SECONDS);
        return new Client(voice, player, heard, closed);
    }
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and fails with "timed out" after 15 s; the condition is checked before
        // the deadline, so a condition that already holds returns at once.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15); !condition.getAsBoolean(); Thread.sleep(50))
            assertTrue(System.nanoTime() < end, "timed out");
    }
    private static void meet(Client a, Client b) throws InterruptedException {
        // Each client is told only the other's id, so exactly one peer on each side means they
        // have found each other.
        a.voice.nearby(Set.of(b.player)); b.voice.nearby(Set.of(a.player));
        await(() -> a.voice.peers().size() == 1 && b.voice.peers().size() == 1);
    }
    /** Sends numbered frames from one to the other until one is heard; answers what was heard. */
    private static String talk(Client from, Client to, String word, boolean end) throws InterruptedException {
        // Makes up to 100 tries, each waiting 100 ms, so about 10 s in all; the sequence number is
        // the try count.
        for (int i = 0; i < 100; i++) {
            from.voice.sendAudio(Set.of(to.player), i, 8, word.getBytes(), end);
            String heard = to.heard.poll(100, TimeUnit.MILLISECONDS); if (heard != null) return heard;
        }
        throw new AssertionError("nothing heard");
    }
    /**
     * Returns an empty string while no peer diagnostics exist, so a route comparison stays false
     * until a peer appears.
     */
    private static String route(Client c) { var d = c.voice.peerDiagnostics(); return d.isEmpty() ? "" : d.get(0).route(); }

    @Test void voiceBothWaysThroughRelay() throws Exception {
        relay = Relay.start(0, 0, false);
        Client alice = client("Alice", false, true, false, null), bob = client("Bob", false, true, false, null);
        // Waits for UDP on both sides before talking, so the route check below sees the relayed
        // UDP path.
        meet(alice, bob); await(() -> alice.voice.hasUdp() && bob.voice.hasUdp());
        assertEquals("Alice:hello", talk(alice, bob, "hello", false));
        assertEquals("Bob:hi", talk(bob, alice, "hi", false));
        // End frames never take UDP: they cross the relay over the WebSocket.
        assertEquals("Alice:bye:end", talk(alice, bob, "bye", true));
        assertEquals("VPS-UDP", route(alice));
        assertTrue(alice.voice.networkStats().relayedVoicePackets() > 0);
    }

    /** With UDP the pair finds a direct UDP path; without it, a direct TCP link. */
    @ParameterizedTest @ValueSource(booleans = {true, false}) void directPath(boolean udp) throws Exception {
        relay = Relay.start(0, 0, false);
        Client alice = client("Alice", true, udp, false, null), bob = client("Bob", true, udp, false, null);
        // Route names the clients report for each parameter value.
        String path = udp ? "direct-UDP" : "direct-TCP";
        meet(alice, bob); await(() -> route(alice).equals(path) && route(bob).equals(path));
        assertEquals("Bob:hello", talk(bob, alice, "hello", false));
        // Bob is the sender, so his counter for the chosen direct transport must have moved.
        var stats = bob.voice.networkStats(); assertTrue((udp ? stats.directUdpVoicePackets() : stats.directTcpVoicePackets()) > 0);
    }

    @Test void resumptionReplacesTheOldSession() throws Exception {
        relay = Relay.start(0, 0, false);
        // Only this first join answers challenges with true; the second relies on the resumption
        // proof.
        Client first = client("Alice", false, true, true, null);
        // A join with the previous session's proof replaces that session.
        Client second = client("Alice", false, true, false, first.voice.resumption());
        // The close reason must carry a numeric code in parentheses and the replacement text.
        assertTrue(first.closed.get(10, TimeUnit.SECONDS).matches("Voice service disconnected \\(\\d+\\): Session replaced by reconnect"));
        assertTrue(second.voice.isReady());
    }
}
