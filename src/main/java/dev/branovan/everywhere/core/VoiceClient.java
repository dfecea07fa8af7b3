package dev.branovan.everywhere.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

/**
 * Callbacks arrive on several threads: WebSocket listener calls, the UDP reader thread, the 50 ms
 * clock, the 15 s discovery clock and the TCP transport handler. Shared collections are concurrent
 * maps, flags are volatile or atomic, and per-peer queues are guarded by the Peer monitor.
 * knownPeers is only touched from control message handling.
 */
public final class VoiceClient implements AutoCloseable, WebSocket.Listener {
    /**
     * Every field goes into the join message. player and room also decide whether a saved
     * Resumption may be reused.
     */
    public record Identity(UUID player, String name, UUID account, String accountName, String room, String dimension) {}
    /**
     * direct is true when a TCP connection to the peer is ready or its direct UDP path has a
     * selected endpoint, as computed by Peer.info.
     */
    public record PeerInfo(UUID session, UUID player, String name, boolean verified, boolean direct) {}
    /**
     * Built by connectionDiagnostics: host address counts split by IP family, STUN mapping state,
     * TCP listener state, router mapper figures and the LAN discovery summary.
     */
    public record ConnectionDiagnostics(boolean automaticTransports, int publicIPv4, int publicIPv6,
                                        int stunMappings, boolean mappingVaries, String tcpListener,
                                        int gateways, int udpMappings, int tcpMappings, String routerMethods,
                                        long mappingFailures, String lanDiscovery) {}
    public record Diagnostics(boolean verified, int candidates, long checks, int mappedServers,
                              boolean varyingMapping) {}
    /**
     * udpDirect counts peers with a selected direct UDP path, and lanDirect is the subset whose
     * endpoint is a private address. The three packet counters are cumulative voice packets sent
     * over each route.
     */
    public record NetworkStats(int udpDirect, int lanDirect, int tcpDirect,
                               long directUdpVoicePackets, long directTcpVoicePackets,
                               long relayedVoicePackets) {}
    /**
     * One row per current peer from peerDiagnostics. route and tcpState are short labels chosen in
     * a fixed order of precedence there.
     */
    public record PeerDiagnostics(UUID player, String name, String route, int candidates, int confirmed, long checks,
                                  long replies, long expiredChecks, int udpRttMillis,
                                  int tcpCandidates, long tcpAttempts, long tcpFailures, String tcpState) {}
    /**
     * Created after welcome from the session id, identity and UDP key. A later client may pass it
     * back, and it is used only when player and room match, to sign a sessionProof for the
     * previous session.
     */
    public static final class Resumption {
        private final UUID session, player;
        private final String room;
        private final byte[] secret;
        private Resumption(UUID session, Identity identity, byte[] secret) {
            this.session = session;
            this.player = identity.player;
            this.room = identity.room;
            // The array is cloned, so later changes to the caller's key array do not alter the
            // stored secret.
            this.secret = secret.clone();
        }
        private boolean matches(Identity identity) {
            return player.equals(identity.player) && room.equals(identity.room);
        }
    }
    /**
     * Receives the 40-character lowercase hex challenge. A future that completes with true sends
     * online=true in the join, while false, null or an exceptional completion sends online=false.
     * A synchronous RuntimeException ends the session.
     */
    @FunctionalInterface
    public interface Authenticator {
        CompletableFuture<Boolean> authenticate(String challenge);
    }
    /**
     * Methods run on whichever thread delivered the event. ready fires once after welcome. peers
     * fires after each peers message and whenever the count of direct peers changes. closed fires
     * once from fail.
     */
    public interface Listener {
        default void ready() {}
        default void peers(Collection<PeerInfo> peers) {}
        default void audio(PeerInfo peer, long sequence, int distance, byte[] opus, boolean end) {}
        default void closed(String reason) {}
    }

    /**
     * State for one remote session. Instances are cached in knownPeers by session id, so the
     * crypto state, rate limiters and path state survive a peer leaving the peers list and coming
     * back. pending, warmed and lastBeacon-related flushing are read and changed under
     * synchronized(peer).
     */
    private static final class Peer {
        final UUID session, player;
        final String name, publicKey;
        final boolean verified;
        final PeerCrypto crypto;
        final RateLimit receive = new RateLimit(65, 100), control = new RateLimit(20, 32);
        final DirectPath path = new DirectPath();
        final long created = System.nanoTime();
        /**
         * TCP endpoints learned from authenticated LAN beacons, mapped to the nanoTime they were
         * last seen. They count as usable for 30 seconds.
         */
        final Map<InetSocketAddress, Long> hostTcp = new ConcurrentHashMap<>();
        /**
         * Advertised TCP endpoints from the latest peers message, capped at four there.
         */
        volatile List<InetSocketAddress> tcpCandidates = List.of();
        volatile boolean transports;
        /**
         * Audio held while a new peer's direct route warms up. It is emptied by flush, or cleared
         * when the peer stops being nearby.
         */
        final ArrayDeque<PendingAudio> pending = new ArrayDeque<>();
        boolean warmed;
        long lastBeacon;
        /**
         * Reads the session, player, name (at most 16 chars) and base64 key (at most 128 chars),
         * then derives the pairwise PeerCrypto from our key pair, our own session id and the
         * peer's decoded key.
         */
        Peer(JsonObject j, KeyPair keys, UUID self) {
            session = Wire.id(j, "session");
            player = Wire.id(j, "player");
            name = Wire.string(j, "name", 16);
            publicKey = Wire.string(j, "key", 128);
            verified = j.get("verified").getAsBoolean();
            crypto = new PeerCrypto(keys, self, session, Wire.unbase64(publicKey, 64));
        }
        /**
         * tcp is passed in by the caller because the TCP transport belongs to the enclosing
         * client.
         */
        PeerInfo info(boolean tcp) {
            return new PeerInfo(session, player, name, verified, tcp || path.selected(System.nanoTime()) != null);
        }
    }

    private final Identity identity;
    private final URI uri;
    /**
     * directEnabled gates all peer-to-peer traffic. udpEnabled gates relay BIND messages.
     * automaticRoutes gates the transports extension and the audio warm-up queue.
     */
    private final boolean directEnabled, udpEnabled, automaticRoutes;
    private final SSLContext tls;
    private final Listener listener;
    private final Authenticator authenticator;
    private final Resumption previous;
    private final KeyPair keys = PeerCrypto.keyPair();
    private final HttpClient http;
    /**
     * A single thread runs tick every 50 ms and the one-shot handshake timeout. fail shuts it
     * down.
     */
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "everywhere-network"));
    /**
     * Current peers from the latest peers message, filtered to nearby players. knownPeers keeps
     * every peer seen in this session, up to 1024.
     */
    private final ConcurrentMap<UUID, Peer> peers = new ConcurrentHashMap<>();
    private final Map<UUID, Peer> knownPeers = new HashMap<>();
    private final DatagramSocket udp;
    private final List<NetworkDirectory.Probe> discovery;
    /**
     * Shared by all peers' probes within a tick, so one busy peer can use up the allowance.
     */
    private final RateLimit probeBudget = new RateLimit(64, 64);
    private record StunCheck(byte[] nonce, long at) {}
    private record Mapping(InetSocketAddress endpoint, long at) {}
    /**
     * One outstanding STUN nonce per server. A newer request to the same server replaces the older
     * one.
     */
    private final Map<InetSocketAddress, StunCheck> stunChecks = new ConcurrentHashMap<>();
    /**
     * Public endpoint each STUN server reported for our socket. Entries are treated as fresh for
     * 30 seconds.
     */
    private final Map<InetSocketAddress, Mapping> mappings = new ConcurrentHashMap<>();
    /**
     * Public TCP endpoint seen by each probed control URI. publishCandidates treats entries as
     * fresh for 60 seconds.
     */
    private final Map<URI, Mapping> tcpMappings = new ConcurrentHashMap<>();
    private volatile List<InetSocketAddress> stunServers = List.of();
    private volatile List<InetAddress> hostAddresses = List.of();
    private volatile TcpTransport tcp;
    private volatile LanDiscovery lan;
    private volatile RouterMapper router;
    private ScheduledExecutorService discoveryClock;
    private boolean transportExtension;
    private long lastPresencePublished, lastLan, lastTcpDiscovery;
    private boolean reportedSharedPortUnavailable;
    private final AtomicLong directUdpVoice = new AtomicLong(), directTcpVoice = new AtomicLong(), relayedVoice = new AtomicLong();
    /**
     * Signature of the last candidates message. Setting it to the empty string forces the next
     * tick to republish.
     */
    private volatile String advertisedCandidates = "";
    private boolean candidateExtension;
    private volatile boolean verified;
    private final AtomicLong udpCounter = new AtomicLong();
    /**
     * Rejects relay datagrams whose sequence has already been accepted.
     */
    private final ReplayWindow udpReplay = new ReplayWindow();
    /**
     * Count of queued binary WebSocket writes, capped at 12 by sendBinary.
     */
    private final AtomicInteger pendingSends = new AtomicInteger();
    private final AtomicBoolean ended = new AtomicBoolean(), started = new AtomicBoolean();
    private volatile Resumption resumption;
    /**
     * Every WebSocket send is chained onto this future. java.net.http.WebSocket rejects a new send
     * while an earlier one is still pending, so writes must be serialised.
     */
    private CompletableFuture<?> writes = CompletableFuture.completedFuture(null);
    /**
     * Fragments of the current text or binary message collect here until the last fragment
     * arrives.
     */
    private final StringBuilder text = new StringBuilder();
    private ByteArrayOutputStream binary = new ByteArrayOutputStream();
    private volatile WebSocket ws;
    private volatile UUID session;
    private volatile byte[] udpKey;
    private volatile InetSocketAddress relay;
    private volatile Set<UUID> nearby = Set.of();
    /**
     * Guarded by this. presence is the latest snapshot passed to nearby, and lastPublishedPresence
     * is the one last sent.
     */
    private WorldPresence.Snapshot presence, lastPublishedPresence;
    private volatile boolean ready, joined, presenceExtension;
    private boolean advertisedUdp;
    /**
     * Timestamps used only by tick, on the clock thread.
     */
    private long lastBind, lastHeartbeat, lastStun;
    private int probeCursor, reportedDirect;
    /**
     * nanoTime of the most recent BOUND from the relay, or 0 before the first one.
     */
    private volatile long boundAt;
    /**
     * Completed when welcome is processed, or completed exceptionally by fail.
     */
    private final CompletableFuture<Void> connected = new CompletableFuture<>();

    public VoiceClient(URI uri, SSLContext tls, Identity identity, boolean directEnabled, boolean udpEnabled, Authenticator authenticator, Listener listener) throws Exception {
        this(uri, tls, identity, directEnabled, udpEnabled, authenticator, listener, List.of());
    }

    public VoiceClient(URI uri, SSLContext tls, Identity identity, boolean directEnabled, boolean udpEnabled, Authenticator authenticator, Listener listener, List<NetworkDirectory.Probe> discovery) throws Exception {
        this(uri, tls, identity, directEnabled, udpEnabled, authenticator, listener, discovery, (Resumption) null);
    }

    public VoiceClient(URI uri, SSLContext tls, Identity identity, boolean directEnabled, boolean udpEnabled, Authenticator authenticator, Listener listener, List<NetworkDirectory.Probe> discovery, Resumption previous) throws Exception {
        this(uri, tls, identity, directEnabled, udpEnabled, authenticator, listener, discovery, previous, new ConnectionTrace());
    }

    /**
     * The public constructors open their own DatagramSocket when udpEnabled, and always enable
     * automatic routes.
     */
    public VoiceClient(URI uri, SSLContext tls, Identity identity, boolean directEnabled, boolean udpEnabled, Authenticator authenticator, Listener listener, List<NetworkDirectory.Probe> discovery, Resumption previous, ConnectionTrace trace) throws Exception {
        this(uri, tls, identity, directEnabled, udpEnabled, authenticator, listener, discovery, udpEnabled ? new DatagramSocket() : null, previous, true, trace);
    }

    /**
     * Package-private variants take an injected socket, which may be null, and default
     * automaticRoutes to false.
     */
    VoiceClient(URI uri, SSLContext tls, Identity identity, boolean directEnabled, boolean udpEnabled, Authenticator authenticator, Listener listener, List<NetworkDirectory.Probe> discovery, DatagramSocket socket) throws Exception {
        this(uri, tls, identity, directEnabled, udpEnabled, authenticator, listener, discovery, socket, null, false, new ConnectionTrace());
    }

    VoiceClient(URI uri, SSLContext tls, Identity identity, boolean directEnabled, boolean udpEnabled, Authenticator authenticator, Listener listener, List<NetworkDirectory.Probe> discovery, DatagramSocket socket, boolean automaticRoutes) throws Exception {
        this(uri, tls, identity, directEnabled, udpEnabled, authenticator, listener, discovery, socket, null, automaticRoutes, new ConnectionTrace());
    }

    private VoiceClient(URI uri, SSLContext tls, Identity identity, boolean directEnabled, boolean udpEnabled, Authenticator authenticator, Listener listener, List<NetworkDirectory.Probe> discovery, DatagramSocket socket, Resumption previous, boolean automaticRoutes, ConnectionTrace trace) throws Exception {
        if (!uri.getScheme().equals("wss") && (!uri.getScheme().equals("ws") || !uri.getHost().equals("127.0.0.1")))
            throw new IllegalArgumentException("TLS is required outside loopback");
        // A Resumption for a different player or room is discarded here, so the challenge handler
        // never offers it.
        this.uri = uri; this.identity = identity; this.listener = listener; this.authenticator = authenticator; this.trace = Objects.requireNonNull(trace); this.traceAttempt = trace.attempts(); this.previous = previous != null && previous.matches(identity) ? previous : null;
        this.directEnabled = directEnabled; this.udpEnabled = udpEnabled; this.automaticRoutes = automaticRoutes; this.tls = tls;
        // At most four discovery probes. Later code uses at most three of them for STUN and one
        // for TCP discovery.
        if (discovery.size() > 4) throw new IllegalArgumentException("Discovery limit");
        this.discovery = List.copyOf(discovery);
        var builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8));
        if (tls != null) builder.sslContext(tls);
        http = builder.build();
        // The control connection goes through TlsFallback, which records its stages under this
        // trace attempt.
        tlsFallback = new TlsFallback(http, trace, ConnectionTrace.Stage.CONTROL_TLS, traceAttempt);
        udp = socket;
        trace.recordForAttempt(traceAttempt, "UDP_START", udp == null ? "DISABLED" : "SUCCESS", -1, null, -1);
    }

    /**
     * Only the first call starts anything. Later calls, and calls after the session has ended,
     * return the same future. Starts the UDP reader thread, the 50 ms tick and a handshake timeout
     * of 25 s for wss or 15 s for ws, which fails the session if welcome has not arrived.
     */
    public CompletableFuture<Void> connect() {
        if (ended.get() || !started.compareAndSet(false, true)) return connected;
        connectStarted = System.nanoTime();
        trace.recordForAttempt(traceAttempt, "CONTROL_CONNECT", "START", -1, null, -1);
        // If the WebSocket opens after the session already failed, it is aborted at once so it is
        // not left open.
        tlsFallback.connect(uri, this).whenComplete((socket, error) -> {
            if (error != null) fail("Cannot connect to voice service", error);
            else if (ended.get()) socket.abort();
        });
        if (udp != null) daemon(this::readUdp, "everywhere-udp").start();
        clock.scheduleAtFixedRate(this::tick, 50, 50, TimeUnit.MILLISECONDS);
        clock.schedule(() -> { if (!ready) fail("Voice handshake timed out"); }, uri.getScheme().equals("wss") ? 25 : 15, TimeUnit.SECONDS);
        return connected;
    }

    public boolean isReady() { return ready && !ended.get(); }
    /**
     * The relay binding counts as live for 6 seconds after the last BOUND. tick sends BIND every 2
     * seconds, so about two missed replies are tolerated: BOUND at 0 s and nothing after means
     * hasUdp turns false just after 6 s.
     */
    public boolean hasUdp() { return udp != null && !udp.isClosed() && boundAt != 0 && System.nanoTime() - boundAt < TimeUnit.SECONDS.toNanos(6); }
    public UUID sessionId() { return session; }
    public String controlTransport() { return tlsFallback.recovered() ? "TLS-record-split" : "normal"; }

    public Resumption resumption() { return resumption; }
    public ConnectionTrace connectionTrace() { return trace; }
    /**
     * A fresh snapshot on each call. The direct flag is recomputed from the current TCP and UDP
     * path state.
     */
    public Collection<PeerInfo> peers() { return peers.values().stream().map(p -> p.info(tcp != null && tcp.ready(p.session))).toList(); }
    /**
     * A peer with both a selected UDP path and a ready TCP connection is counted only under UDP.
     */
    public NetworkStats networkStats() {
        int udpCount = 0, lanCount = 0, tcpCount = 0; long now = System.nanoTime();
        for (Peer peer : peers.values()) {
            InetSocketAddress selected = peer.path.selected(now);
            if (selected != null && udp != null && !udp.isClosed()) { udpCount++; if (HostNetworks.privateAddress(selected.getAddress())) lanCount++; }
            else if (tcp != null && tcp.ready(peer.session)) tcpCount++;
        }
        return new NetworkStats(udpCount, lanCount, tcpCount, directUdpVoice.get(), directTcpVoice.get(), relayedVoice.get());
    }
    /**
     * mappedServers counts STUN mappings younger than 30 seconds. varyingMapping is true when
     * those servers saw more than one distinct endpoint, for example the same IP with ports 40000
     * and 40017.
     */
    public Diagnostics diagnostics() {
        var active = mappings.values().stream()
                .filter(m -> System.nanoTime() - m.at < TimeUnit.SECONDS.toNanos(30)).toList();
        return new Diagnostics(verified, peers.values().stream().mapToInt(p -> p.path.count()).sum(),
                peers.values().stream().mapToLong(p -> p.path.checks()).sum(),
                active.size(), active.stream().map(Mapping::endpoint).distinct().count() > 1);
    }
    /**
     * Builds one row per current peer, reading the tcp field once so all rows use the same
     * transport, and sorts the rows by player name.
     */
    public List<PeerDiagnostics> peerDiagnostics() {
        long now = System.nanoTime(); List<PeerDiagnostics> result = new ArrayList<>(); TcpTransport currentTcp = tcp;
        for (Peer peer : peers.values()) {
            var stats = peer.path.diagnostics(now); InetSocketAddress direct = peer.path.selected(now);
            TcpTransport.Diagnostics tcpStats = currentTcp == null ? null : currentTcp.diagnostics(peer.session);
            // TCP endpoints are the advertised ones plus LAN-learned ones seen within 30 seconds.
            // The now - at >= 0 check skips timestamps from the future.
            Set<InetSocketAddress> endpoints = new HashSet<>(peer.tcpCandidates); peer.hostTcp.forEach((endpoint, at) -> { if (now - at >= 0 && now - at < TimeUnit.SECONDS.toNanos(30)) endpoints.add(endpoint); });
            boolean tcpReady = tcpStats != null && tcpStats.ready();
            // Labels follow route's order of preference: direct UDP (LAN when the address is
            // private), then direct TCP, then relay UDP when bound, else the WebSocket.
            String route = direct != null && udp != null && !udp.isClosed() ? (HostNetworks.privateAddress(direct.getAddress()) ? "LAN" : "direct-UDP") : tcpReady ? "direct-TCP" : hasUdp() ? "VPS-UDP" : "VPS-WSS";
            // The listener-unavailable branch covers a missing transport, so tcpStats is non-null
            // in every later branch. An empty lastFailure means no failure has been reported yet.
            String tcpState = !directEnabled ? "disabled" : !peer.transports ? "not-negotiated" : currentTcp == null || currentTcp.isClosed() ? "listener-unavailable" : tcpReady ? "ready" : tcpStats.connecting() ? "connecting" : endpoints.isEmpty() ? "no-candidates" : tcpStats.lastFailure().isEmpty() ? "waiting" : tcpStats.lastFailure();
            result.add(new PeerDiagnostics(peer.player, peer.name, route, stats.candidates(), stats.confirmed(), stats.checks(),
                    stats.replies(), stats.expiredChecks(), stats.rttMillis(), endpoints.size(), tcpStats == null ? 0 : tcpStats.attempts(), tcpStats == null ? 0 : tcpStats.failures(), tcpState));
        }
        result.sort(Comparator.comparing(PeerDiagnostics::name)); return List.copyOf(result);
    }
    public ConnectionDiagnostics connectionDiagnostics() {
        var stats = diagnostics(); var currentRouter = router; var currentTcp = tcp; var currentLan = lan;
        var routerStats = currentRouter == null ? null : currentRouter.diagnostics();
        // Reports session-wide transport negotiation, unlike the per-peer flag used in
        // peerDiagnostics.
        String tcpState = !directEnabled ? "disabled" : !transportExtension ? "not-negotiated" : currentTcp == null || currentTcp.isClosed() ? "unavailable" : "ready";
        return new ConnectionDiagnostics(transportExtension, (int) hostAddresses.stream().filter(a -> a instanceof Inet4Address).count(),
                (int) hostAddresses.stream().filter(a -> a instanceof Inet6Address).count(), stats.mappedServers(), stats.varyingMapping(),
                tcpState, routerStats == null ? 0 : routerStats.gateways(), routerStats == null ? 0 : routerStats.udpMappings(),
                routerStats == null ? 0 : routerStats.tcpMappings(), routerStats == null ? "" : routerStats.methods(),
                routerStats == null ? 0 : routerStats.failures(), currentLan == null ? "unavailable" : currentLan.diagnostics());
    }

    public void nearby(Set<UUID> players) { nearby(players, null); }
    /**
     * Validates before taking the lock: at most WorldPresence.MAX_NEARBY players, and a snapshot
     * must belong to this player and dimension and cover exactly the same player set. Under the
     * lock it stores the new state and decides whether to publish.
     */
    public void nearby(Set<UUID> players, WorldPresence.Snapshot observations) {
        if (players.size() > WorldPresence.MAX_NEARBY) throw new IllegalArgumentException("Nearby limit");
        Set<UUID> next = Set.copyOf(players);
        if (observations != null && (!observations.player().equals(identity.player) || !observations.dimension().equals(identity.dimension) || !observations.nearby().keySet().equals(next)))
            throw new IllegalArgumentException("Presence identity");
        boolean publish;
        synchronized (this) {
            boolean changed = !next.equals(nearby), withdrawn = presence != null && observations == null;
            presence = observations; nearby = next;
            long age = System.nanoTime() - lastPresencePublished;
            // With presence enabled, a snapshot is resent after 3 seconds regardless, or after 1
            // second if positions moved. For example, a snapshot 1.5 s after the last one is sent
            // only if samePositions is false.
            boolean refresh = presenceExtension && observations != null && (lastPublishedPresence == null || age >= TimeUnit.SECONDS.toNanos(3) || age >= TimeUnit.SECONDS.toNanos(1) && !observations.samePositions(lastPublishedPresence));
            // Nothing is published before welcome, because the welcome handler publishes the
            // current set itself.
            publish = ready && (changed || withdrawn || refresh);
        }
        // Queued audio for players no longer nearby is discarded under each peer's own lock,
        // outside the client lock.
        for (Peer peer : peers.values()) if (!next.contains(peer.player)) synchronized (peer) { peer.pending.clear(); }
        if (publish) publishNearby();
    }
    /**
     * Sends the full nearby set each time. Presence is attached only when the extension was
     * negotiated, a snapshot exists and the set is non-empty.
     */
    private synchronized void publishNearby() {
        JsonObject j = Wire.message("nearby"); JsonArray ids = new JsonArray();
        nearby.forEach(id -> ids.add(id.toString())); j.add("players", ids);
        if (presenceExtension && presence != null && !nearby.isEmpty()) j.add("presence", WorldPresence.write(presence));
        lastPublishedPresence = presence; lastPresencePublished = System.nanoTime(); send(j);
    }

    /**
     * Drops audio silently when the session is not ready, the Opus payload is over 800 bytes or
     * distance is outside 1..32. The plaintext is an 8-byte sequence, a 2-byte distance and the
     * Opus bytes, so a 100-byte packet becomes 110 bytes, within receiveAudio's 10..810 limit.
     */
    public void sendAudio(Set<UUID> recipients, long audioSequence, int distance, byte[] opus, boolean end) {
        if (!isReady() || opus.length > 800 || distance < 1 || distance > 32) return;
        byte[] plain = ByteBuffer.allocate(10 + opus.length).putLong(audioSequence).putShort((short) distance).put(opus).array();
        // A peer gets the audio only when it is both a requested recipient and currently nearby.
        for (Peer peer : peers.values()) if (recipients.contains(peer.player) && nearby.contains(peer.player)) synchronized (peer) {
            long now = System.nanoTime();
            // During a new peer's first 3 seconds, while no direct route is ready, audio is queued
            // instead of relayed. Once anything is queued, later audio joins the queue so order is
            // kept.
            boolean warming = automaticRoutes && directEnabled && !peer.warmed && now - peer.created < TimeUnit.SECONDS.toNanos(3) && !directReady(peer, now);
            if (warming || !peer.pending.isEmpty()) { peer.pending.add(new PendingAudio(plain, end, now)); flush(peer, now); }
            else route(peer, new PendingAudio(plain, end, now));
        }
    }
    private record PendingAudio(byte[] plain, boolean end, long at) {}
    /**
     * True when direct traffic is allowed and either a UDP path is selected on an open socket or
     * the TCP transport reports the peer ready.
     */
    private boolean directReady(Peer peer, long now) { return directEnabled && ((udp != null && !udp.isClosed() && peer.path.selected(now) != null) || (tcp != null && tcp.ready(peer.session))); }
    private void flush(Peer peer, long now) {
        if (peer.pending.isEmpty()) return;
        // The queue is held until a direct route is ready, the oldest item is 250 ms old or 16
        // items are queued. For example, 5 items with the oldest 120 ms old stay queued. After a
        // flush, warmed stops further warm-up queuing.
        if (!directReady(peer, now) && now - peer.pending.getFirst().at < TimeUnit.MILLISECONDS.toNanos(250) && peer.pending.size() < 16) return;
        peer.warmed = true; while (!peer.pending.isEmpty()) route(peer, peer.pending.removeFirst());
    }
    /**
     * Rechecks that the peer is still the current entry and nearby, because queued audio can
     * outlive a peers update.
     */
    private void route(Peer peer, PendingAudio audio) {
        if (!isReady() || peers.get(peer.session) != peer || !nearby.contains(peer.player)) return;
        byte[] bytes = peer.crypto.seal(audio.end ? Wire.END : Wire.VOICE, audio.plain).encode();
        InetSocketAddress direct = peer.path.selected(System.nanoTime());
        // END frames never use direct UDP or the UDP relay. They go over TCP or the WebSocket.
        if (!audio.end && directEnabled && udp != null && !udp.isClosed() && direct != null && sendUdp(bytes, direct)) directUdpVoice.incrementAndGet();
        else if (directEnabled && tcp != null && tcp.send(peer.session, bytes)) { if (!audio.end) directTcpVoice.incrementAndGet(); }
        else {
            // The relay is tried only while the binding is live. The WebSocket is the last resort
            // and may refuse when 12 binary writes are already queued, in which case the audio is
            // dropped.
            boolean accepted = !audio.end && hasUdp() && relayUdp(Wire.ROUTE, bytes);
            if (!accepted) accepted = sendBinary(bytes); if (!audio.end && accepted) relayedVoice.incrementAndGet();
        }
    }

    /**
     * Each callback requests exactly one more message, which keeps one message in flight. ws is
     * stored before the ended check so a concurrent fail can also abort it.
     */
    @Override public void onOpen(WebSocket socket) {
        trace.recordForAttempt(traceAttempt, "CONTROL_OPEN", "SUCCESS", elapsed(connectStarted), null, -1);
        ws = socket;
        if (ended.get()) socket.abort();
        else socket.request(1);
    }
    /**
     * Text fragments build up to Wire.MAX_TEXT characters, and the whole message is parsed only on
     * the last fragment. Any error, including unknown types, ends the session.
     */
    @Override public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
        if (ended.get()) { socket.abort(); return null; }
        try {
            if (text.length() + data.length() > Wire.MAX_TEXT) throw new IllegalArgumentException("Message size");
            text.append(data);
            if (last) { JsonObject j = Wire.parse(text.toString()); text.setLength(0); control(j); }
        } catch (Exception e) { fail("Invalid voice service message", e); }
        socket.request(1); return null;
    }
    /**
     * Handles the three control types. Anything else throws and fails the session through onText.
     */
    private void control(JsonObject j) throws Exception {
        String type = Wire.string(j, "type", 24);
        switch (type) {
            case "challenge" -> {
                // A second challenge, or any protocol other than 1, is rejected.
                if (joined || j.get("protocol").getAsInt() != 1) throw new IllegalArgumentException("Protocol");
                joined = true; String challenge = Wire.string(j, "challenge", 40);
                // The challenge must be exactly 40 lowercase hex characters.
                if (!challenge.matches("[a-f0-9]{40}")) throw new IllegalArgumentException("Challenge");
                // Resumption is offered only when a matching previous session exists and the
                // server advertises support.
                boolean canResume = previous != null && j.has("resumption") && j.get("resumption").getAsBoolean();
                trace.recordForAttempt(traceAttempt, "CHALLENGE", "RECEIVED", elapsed(connectStarted), null, canResume ? 1 : 0);
                long authenticationStarted = System.nanoTime(); trace.recordForAttempt(traceAttempt, "AUTHENTICATION", "START", -1, null, -1);
                // A synchronous failure is traced and rethrown so onText ends the session. An
                // asynchronous failure only marks the join unverified.
                CompletableFuture<Boolean> authentication; try { authentication = authenticator.authenticate(challenge); } catch (RuntimeException failure) { trace.recordForAttempt(traceAttempt, "AUTHENTICATION", "FAILED", elapsed(authenticationStarted), failure, -1); throw failure; }
                authentication.handle((online, error) -> {
                    boolean accepted = error == null && Boolean.TRUE.equals(online);
                    trace.recordForAttempt(traceAttempt, "AUTHENTICATION", error != null ? "FAILED" : accepted ? "SUCCESS" : "UNVERIFIED", elapsed(authenticationStarted), error, accepted ? 1 : 0);
                    return accepted;
                }).thenAccept(online -> {
                    // Runs on whatever thread completes the authentication future, and skips the
                    // join if the session ended meanwhile.
                    if (ended.get()) return;
                    JsonObject join = Wire.message("join");
                    join.addProperty("player", identity.player.toString());
                    join.addProperty("name", identity.name);
                    join.addProperty("accountId", identity.account.toString());
                    join.addProperty("accountName", identity.accountName);
                    join.addProperty("room", identity.room);
                    join.addProperty("dimension", identity.dimension);
                    join.addProperty("key", Wire.base64(keys.getPublic().getEncoded()));
                    if (automaticRoutes && directEnabled) join.addProperty("transports", 1);
                    if (canResume) {
                        join.addProperty("previousSession", previous.session.toString());
                        // The proof binds the previous session's secret to its session id, the
                        // player, room, this challenge and the new public key, so it cannot be
                        // reused with a different key or challenge.
                        join.addProperty("sessionProof", Wire.base64(SessionProof.sign(previous.secret, previous.session, identity.player, identity.room, challenge, join.get("key").getAsString())));
                    }
                    join.addProperty("online", online);
                    send(join); trace.recordForAttempt(traceAttempt, "JOIN_SENT", "SENT", elapsed(connectStarted), null, online ? 1 : 0);
                });
            }
            case "welcome" -> {
                // Only one welcome per session. The UDP key must decode to exactly 32 bytes and
                // the port must be 1..65535.
                if (session != null) throw new IllegalArgumentException("Duplicate welcome");
                session = Wire.id(j, "session");
                udpKey = Wire.unbase64(Wire.string(j, "udpKey", 64), 32);
                if (udpKey.length != 32) throw new IllegalArgumentException("UDP key");
                int port = j.get("udpPort").getAsInt();
                if (port < 1 || port > 65535) throw new IllegalArgumentException("UDP port");
                // The relay always lives on the same host as the control URI.
                relay = new InetSocketAddress(uri.getHost(), port);
                verified = j.has("verified") && j.get("verified").getAsBoolean();
                trace.recordForAttempt(traceAttempt, "WELCOME", verified ? "VERIFIED" : "UNVERIFIED", elapsed(connectStarted), null, -1);
                candidateExtension = j.has("candidates") && j.get("candidates").getAsBoolean();
                transportExtension = automaticRoutes && j.has("transports") && j.get("transports").getAsInt() == 1;
                presenceExtension = j.has("presence") && j.get("presence").getAsInt() == 1;
                // STUN discovery is prepared only when the server supports candidates, direct mode
                // is on and a UDP socket exists.
                if (candidateExtension && directEnabled && udp != null) prepareDiscovery();
                resumption = new Resumption(session, identity, udpKey);
                if (directEnabled && transportExtension) startTransports();
                // ready is set before connected completes and the nearby set is published, so tick
                // and sendAudio become active from here.
                ready = true; trace.recordForAttempt(traceAttempt, "CONTROL_CONNECT", "READY", elapsed(connectStarted), null, -1); connected.complete(null);
                publishNearby(); listener.ready();
            }
            // Each message replaces the whole peer set, up to 24 entries. Entries for players not
            // nearby, and our own session, are skipped.
            case "peers" -> {
                if (session == null) throw new IllegalArgumentException("Not ready");
                JsonArray list = j.getAsJsonArray("peers");
                if (list.size() > 24) throw new IllegalArgumentException("Peer limit");
                Set<UUID> keep = new HashSet<>();
                for (JsonElement e : list) {
                    JsonObject p = e.getAsJsonObject(); UUID id = Wire.id(p, "session"), player = Wire.id(p, "player");
                    if (!nearby.contains(player) || id.equals(session)) continue;
                    try {
                        // A session id keeps its first public key and player. A change rejects
                        // that peer and removes it from peers, though not from knownPeers.
                        Peer peer = knownPeers.get(id);
                        if (peer == null) {
                            // Reaching 1024 cached peers ends this session with a refresh reason
                            // rather than evicting cached entries.
                            if (knownPeers.size() >= 1024) { fail("Refreshing long-lived voice session"); return; }
                            peer = new Peer(p, keys, session); knownPeers.put(id, peer);
                        } else if (!peer.publicKey.equals(Wire.string(p, "key", 128)) || !peer.player.equals(player))
                            throw new IllegalArgumentException("Session key changed");
                        List<InetSocketAddress> endpoints = new ArrayList<>();
                        // Unreadable single endpoints are skipped, but more than four candidates
                        // rejects the whole peer.
                        if (directEnabled && p.has("ip")) try { endpoints.add(Endpoints.read(p, localTest())); } catch (IllegalArgumentException ignored) {}
                        if (directEnabled && p.has("candidates")) { JsonArray extra = p.getAsJsonArray("candidates"); if (extra.size() > 4) throw new IllegalArgumentException("Candidate limit"); for (JsonElement item : extra) try { endpoints.add(Endpoints.read(item.getAsJsonObject(), localTest())); } catch (IllegalArgumentException ignored) {} }
                        peer.path.candidates(endpoints, System.nanoTime());
                        peers.put(id, peer); keep.add(id);
                        peer.transports = transportExtension && p.has("transports") && p.get("transports").getAsInt() == 1;
                        // TCP candidates are replaced only when the peer negotiated transports and
                        // sent a tcp list. Otherwise the previous list stays.
                        if (peer.transports && p.has("tcp")) { JsonArray array = p.getAsJsonArray("tcp"); if (array.size() > 4) throw new IllegalArgumentException("TCP candidate limit"); List<InetSocketAddress> addresses = new ArrayList<>(); for (JsonElement value : array) try { addresses.add(Endpoints.read(value.getAsJsonObject(), localTest())); } catch (IllegalArgumentException ignored) {} peer.tcpCandidates = List.copyOf(addresses); }
                    } catch (IllegalArgumentException invalidPeer) { peers.remove(id); }
                }
                // Audio queued for dropped peers is cleared before they leave the map, and the TCP
                // transport is told which sessions to keep.
                for (var entry : peers.entrySet()) if (!keep.contains(entry.getKey())) synchronized (entry.getValue()) { entry.getValue().pending.clear(); }
                peers.keySet().retainAll(keep); if (tcp != null) tcp.retain(keep); listener.peers(peers());
            }
            default -> throw new IllegalArgumentException("Message type");
        }
    }
    /**
     * Binary fragments collect up to Wire.MAX_FRAME bytes. Unlike text, a bad frame is dropped and
     * the buffer reset without ending the session.
     */
    @Override public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
        if (ended.get()) { socket.abort(); return null; }
        try {
            if (binary.size() + data.remaining() > Wire.MAX_FRAME) throw new IllegalArgumentException("Frame size");
            byte[] bytes = new byte[data.remaining()]; data.get(bytes); binary.writeBytes(bytes);
            if (last) { receive(Wire.decode(binary.toByteArray()), null); binary.reset(); }
        } catch (Exception ignored) { binary.reset(); }
        socket.request(1); return null;
    }
    /**
     * Replies to each ping with the same payload unless the session has ended.
     */
    @Override public CompletionStage<?> onPing(WebSocket socket, ByteBuffer data) { if (ended.get()) { socket.abort(); return null; } socket.request(1); return socket.sendPong(data); }
    @Override public CompletionStage<?> onPong(WebSocket socket, ByteBuffer data) { if (ended.get()) socket.abort(); else socket.request(1); return null; }
    /**
     * Only reasons from this fixed set are shown. For example (1008, "Join timeout") gives "Voice
     * service disconnected (1008): Join timeout", while an unlisted reason shows only the code.
     */
    static String closeMessage(int code, String reason) {
        Set<String> known = Set.of("Connection limit", "Invalid control message",
                "This player already has a session", "Voice capacity reached",
                "Remaining slots reserved for verified accounts", "Verified account reclaimed this player",
                "Account verification failed", "Join timeout", "Slow connection",
                "Session replaced by reconnect", "Voice heartbeat timed out");
        return "Voice service disconnected (" + code + ")" + (reason != null && known.contains(reason) ? ": " + reason : "");
    }

    /**
     * Maps the same fixed reasons to trace results. A null or unlisted reason becomes OTHER.
     */
    static ConnectionTrace.Result closeResult(String reason) {
        if (reason == null) return ConnectionTrace.Result.OTHER;
        return switch (reason) {
            case "Connection limit" -> ConnectionTrace.Result.CONNECTION_LIMIT;
            case "Invalid control message" -> ConnectionTrace.Result.INVALID_MESSAGE;
            case "This player already has a session" -> ConnectionTrace.Result.SESSION_EXISTS;
            case "Voice capacity reached" -> ConnectionTrace.Result.CAPACITY_REACHED;
            case "Remaining slots reserved for verified accounts" -> ConnectionTrace.Result.VERIFIED_RESERVED;
            case "Verified account reclaimed this player" -> ConnectionTrace.Result.VERIFIED_RECLAIMED;
            case "Account verification failed" -> ConnectionTrace.Result.ACCOUNT_REJECTED;
            case "Join timeout" -> ConnectionTrace.Result.JOIN_TIMEOUT;
            case "Slow connection" -> ConnectionTrace.Result.SLOW_CONNECTION;
            case "Session replaced by reconnect" -> ConnectionTrace.Result.SESSION_REPLACED;
            case "Voice heartbeat timed out" -> ConnectionTrace.Result.HEARTBEAT_TIMEOUT;
            default -> ConnectionTrace.Result.OTHER;
        };
    }

    @Override public CompletionStage<?> onClose(WebSocket socket, int code, String reason) {
        trace.recordForAttempt(traceAttempt, ConnectionTrace.Stage.CONTROL_CLOSE, closeResult(reason), elapsed(connectStarted), null, code);
        // A capacity refusal before welcome marks this service URI as failed in NodeSelection.
        if (!ready && Set.of("Voice capacity reached", "Remaining slots reserved for verified accounts").contains(reason)) NodeSelection.failed(uri);
        fail(closeMessage(code, reason));
        return null;
    }
    @Override public void onError(WebSocket socket, Throwable error) { trace.recordForAttempt(traceAttempt, "CONTROL_ERROR", "FAILED", elapsed(connectStarted), error, -1); fail("Voice connection failed", error); }

    /**
     * Runs on its own daemon thread until the session ends. Datagrams are ignored before welcome
     * or when longer than Wire.MAX_UDP. STUN replies are checked first, then relay datagrams, and
     * other sources are treated as direct peer frames only when direct mode is on.
     */
    private void readUdp() {
        byte[] buffer = new byte[1201];
        while (!ended.get()) {
            try {
                var packet = new DatagramPacket(buffer, buffer.length); udp.receive(packet);
                if (packet.getLength() > Wire.MAX_UDP || session == null) continue;
                byte[] bytes = Arrays.copyOf(buffer, packet.getLength());
                var source = (InetSocketAddress) packet.getSocketAddress();
                if (Stun.isMessage(bytes)) { receiveStun(bytes, source); continue; }
                if (source.equals(relay)) {
                    Wire.Datagram d = Wire.openDatagram(bytes, udpKey, true);
                    // A relay datagram must carry our session id and a sequence not seen before.
                    if (!d.session().equals(session) || !udpReplay.accept(d.sequence())) continue;
                    // A 16-byte CHALLENGE is echoed back as CONFIRM. BOUND refreshes boundAt, and
                    // when the binding had lapsed it also forces candidates to be republished.
                    // ROUTE carries a peer frame forwarded by the relay.
                    if (d.op() == Wire.CHALLENGE && d.body().length == 16) relayUdp(Wire.CONFIRM, d.body());
                    else if (d.op() == Wire.BOUND) { if (!hasUdp()) { advertisedCandidates = ""; trace.recordForAttempt(traceAttempt, "UDP_BOUND", "READY", elapsed(connectStarted), null, -1); } boundAt = System.nanoTime(); }
                    else if (d.op() == Wire.ROUTE) receive(Wire.decode(d.body()), null);
                } else if (directEnabled) receive(Wire.decode(bytes), source);
            } catch (Exception error) { if (udp.isClosed()) return; if (error instanceof IOException) networkFailure(ConnectionTrace.Stage.UDP_READ, error); }
        }
    }
    /**
     * source is null for relayed and WebSocket frames. A direct frame must come from an address
     * the peer's path permits.
     */
    private void receive(Wire.Frame frame, InetSocketAddress source) {
        Peer peer = peers.get(frame.from());
        if (peer == null || !nearby.contains(peer.player) || source != null && !peer.path.permits(source)) return;
        boolean control = frame.kind() == Wire.PING || frame.kind() == Wire.PONG;
        // PING and PONG use the peer's control limiter, everything else the receive limiter, so
        // probe traffic cannot use up the audio allowance.
        if (!(control ? peer.control : peer.receive).take()) return;
        byte[] plain = peer.crypto.open(frame); if (plain == null) return;
        // A 16-byte authenticated PING from a direct source marks that path and is answered with a
        // PONG carrying the same bytes. A PONG updates the path. Other kinds go to receiveAudio.
        if (frame.kind() == Wire.PING && plain.length == 16 && source != null) { peer.path.authenticatedPing(source, System.nanoTime()); sendUdp(peer.crypto.seal(Wire.PONG, plain).encode(), source); }
        else if (frame.kind() == Wire.PONG && source != null) peer.path.pong(plain, source, System.nanoTime()); else receiveAudio(peer, frame, plain);
    }
    /**
     * Accepts only VOICE or END, with plaintext of 10..810 bytes matching sendAudio's layout, a
     * non-negative sequence and distance 1..32.
     */
    private void receiveAudio(Peer peer, Wire.Frame frame, byte[] plain) {
        if ((frame.kind() != Wire.VOICE && frame.kind() != Wire.END) || plain.length < 10 || plain.length > 810) return;
        ByteBuffer b = ByteBuffer.wrap(plain); long seq = b.getLong(); int distance = Short.toUnsignedInt(b.getShort());
        if (seq < 0 || distance < 1 || distance > 32) return;
        byte[] opus = new byte[b.remaining()]; b.get(opus);
        listener.audio(peer.info(tcp != null && tcp.ready(peer.session)), seq, distance, opus, frame.kind() == Wire.END);
    }
    /**
     * Synchronized and skipped once ended. Creates the TCP transport on the UDP socket's local
     * port, or 0 without UDP. Its handler gives crypto only for current nearby peers that
     * negotiated transports. It also admits a source address that matches an advertised TCP
     * candidate, or a LAN-learned one seen within 30 seconds.
     */
    private synchronized void startTransports() {
        if (ended.get()) return;
        long started = System.nanoTime(); trace.recordForAttempt(traceAttempt, "TRANSPORTS", "START", -1, null, -1);
        try {
        tcp = new TcpTransport(session, udp == null ? 0 : udp.getLocalPort(), new TcpTransport.Handler() {
            public PeerCrypto crypto(UUID id) { Peer peer = peers.get(id); return !ended.get() && peer != null && peer.transports && nearby.contains(peer.player) ? peer.crypto : null; }
            public boolean permits(UUID id, InetAddress source) {
                Peer peer = peers.get(id); if (peer == null || !peer.transports) return false;
                if (peer.tcpCandidates.stream().anyMatch(e -> e.getAddress().equals(source))) return true;
                long now = System.nanoTime();
                return peer.hostTcp.entrySet().stream().anyMatch(e -> e.getKey().getAddress().equals(source) && now - e.getValue() < TimeUnit.SECONDS.toNanos(30));
            }
            // Audio over TCP passes the same nearby check and receive limiter as other paths.
            public void received(Wire.Frame frame, byte[] plain) { Peer peer = peers.get(frame.from()); if (peer != null && nearby.contains(peer.player) && peer.receive.take()) receiveAudio(peer, frame, plain); }
        });
        trace.recordForAttempt(traceAttempt, "TCP_LISTENER", "READY", elapsed(started), null, -1);
        } catch (IOException error) {
            trace.recordForAttempt(traceAttempt, "TCP_LISTENER", "FAILED", elapsed(started), error, -1);
            // TCP is a separate fallback transport; if it cannot start, UDP and the
            // authenticated relay remain usable.
        }
        // Discovery runs immediately and then 15 seconds after each run ends, even when the TCP
        // listener failed.
        discoveryClock = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "everywhere-discovery"));
        discoveryClock.scheduleWithFixedDelay(this::refreshDiscovery, 0, 15, TimeUnit.SECONDS);
    }
    private void refreshDiscovery() {
        if (ended.get()) return;
        try {
            hostAddresses = localTest() ? List.of(InetAddress.getByName("127.0.0.1")) : HostNetworks.publicAddresses();
            if (!localTest()) {
                var links = HostNetworks.links();
                if (udp != null) {
                    if (lan != null && !lan.isClosed()) lan.update(links);
                    else try { lan = new LanDiscovery(session, links, this::receiveLan); trace.recordForAttempt(traceAttempt, "LAN_DISCOVERY", "READY", -1, null, links.size()); } catch (IOException error) { networkFailure(ConnectionTrace.Stage.LAN_DISCOVERY, error); }
                }
                if (router == null) router = new RouterMapper(udp != null && !udp.isClosed() ? udp.getLocalPort() : 0,
                        tcp == null ? 0 : tcp.port(), relay.getAddress());
                refreshTcpDiscovery();
            }
            // Clearing the signature makes the next tick republish candidates with the refreshed
            // addresses.
            advertisedCandidates = "";
        } catch (Exception error) { networkFailure(ConnectionTrace.Stage.DISCOVERY, error); }
        finally { if (ended.get()) { if (lan != null) lan.close(); if (router != null) router.close(); if (tcp != null) tcp.close(); } }
    }
    /**
     * Runs at most once per 30 seconds. It asks the control URI and at most one other probe which
     * public TCP endpoint they see, and stores each answer per URI.
     */
    private void refreshTcpDiscovery() {
        TcpTransport transport = tcp;
        if (transport == null || ended.get()) return;
        if (!transport.sharedPortAvailable()) { tcpSharedPortUnavailable(transport); return; }
        if (System.nanoTime() - lastTcpDiscovery <= TimeUnit.SECONDS.toNanos(30)) return;
        lastTcpDiscovery = System.nanoTime();
        LinkedHashSet<URI> probes = new LinkedHashSet<>(); probes.add(uri);
        // The set stops growing at two entries. If the first probe's URI equals the control URI,
        // the next distinct probe is used instead.
        for (NetworkDirectory.Probe probe : discovery) { if (probes.size() >= 2) break; probes.add(probe.control()); }
        int probeIndex = 0;
        for (URI probe : probes) {
            if (ended.get()) return;
            long started = System.nanoTime(); trace.recordForAttempt(traceAttempt, "TCP_DISCOVERY", "START", -1, null, probeIndex);
            try {
                tcpMappings.put(probe, new Mapping(TcpDiscovery.lookup(transport, probe, tls), System.nanoTime()));
                trace.recordForAttempt(traceAttempt, "TCP_DISCOVERY", "SUCCESS", elapsed(started), null, probeIndex);
            } catch (TcpTransport.SharedPortUnavailableException unavailable) {
                trace.recordForAttempt(traceAttempt, "TCP_DISCOVERY", "UNAVAILABLE", elapsed(started), unavailable, probeIndex);
                tcpSharedPortUnavailable(transport); return;
            } catch (Exception error) { trace.recordForAttempt(traceAttempt, "TCP_DISCOVERY", "FAILED", elapsed(started), error, probeIndex); }
            probeIndex++;
        }
    }

    /**
     * Drops all TCP mappings so none are advertised, and traces the condition only the first time.
     */
    private void tcpSharedPortUnavailable(TcpTransport transport) {
        tcpMappings.clear();
        if (!reportedSharedPortUnavailable) {
            reportedSharedPortUnavailable = true;
            trace.recordForAttempt(traceAttempt, "TCP_SHARED_PORT", "UNAVAILABLE",
                    -1, transport.sharedPortFailure(), -1);
        }
    }
    /**
     * The 24-byte plaintext is a 4-byte marker, the UDP and TCP ports (0 when absent) and 16
     * random bytes. It is sealed as a PING so only the peer can open it.
     */
    private byte[] lanBeacon(Peer peer) {
        byte[] plain = ByteBuffer.allocate(24).putInt(LanDiscovery.MARKER).putShort((short) (udp == null ? 0 : udp.getLocalPort()))
                .putShort((short) (tcp == null ? 0 : tcp.port())).put(Wire.random(16)).array();
        return peer.crypto.seal(Wire.PING, plain).encode();
    }
    /**
     * Accepts beacons only from nearby peers that negotiated transports, within their control
     * limiter. The packet's source address is paired with the ports inside the beacon.
     */
    private void receiveLan(byte[] bytes, InetAddress source) {
        if (ended.get() || udp == null) return;
        try {
            Wire.Frame frame = Wire.decode(bytes); Peer peer = peers.get(frame.from());
            if (peer == null || !peer.transports || !nearby.contains(peer.player) || frame.kind() != Wire.PING || !peer.control.take()) return;
            byte[] plain = peer.crypto.open(frame); if (plain == null || plain.length != 24) return;
            ByteBuffer b = ByteBuffer.wrap(plain); if (b.getInt() != LanDiscovery.MARKER) return;
            int udpPort = Short.toUnsignedInt(b.getShort()), tcpPort = Short.toUnsignedInt(b.getShort()); long now = System.nanoTime();
            if (udpPort > 0) peer.path.host(new InetSocketAddress(source, udpPort), now);
            // Entries older than 30 seconds are removed first. A new address is kept only while
            // fewer than two are stored, but a known one is always refreshed. With two live
            // entries, a third address is ignored.
            if (tcpPort > 0) { peer.hostTcp.entrySet().removeIf(e -> now - e.getValue() > TimeUnit.SECONDS.toNanos(30)); if (peer.hostTcp.size() < 2 || peer.hostTcp.containsKey(new InetSocketAddress(source, tcpPort))) peer.hostTcp.put(new InetSocketAddress(source, tcpPort), now); }
        } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Does nothing until welcome. Every failure is caught because a ScheduledExecutorService stops
     * running a fixed-rate task after it throws once.
     */
    private void tick() {
        if (!ready || ended.get()) return;
        try {
        long now = System.nanoTime();
        boolean available = hasUdp();
        // The server is told only when relay UDP availability changes, not on every tick.
        if (available != advertisedUdp) {
            advertisedUdp = available;
            if (!available) trace.recordForAttempt(traceAttempt, "UDP_BOUND", "UNAVAILABLE", elapsed(connectStarted), null, -1);
            JsonObject path = Wire.message("path"); path.addProperty("udp", available); send(path);
        }
        // BIND goes to the relay every 2 seconds when UDP is enabled, and a heartbeat every 8
        // seconds.
        if (udpEnabled && now - lastBind > TimeUnit.SECONDS.toNanos(2)) { lastBind = now; relayUdp(Wire.BIND, new byte[0]); }
        if (now - lastHeartbeat > TimeUnit.SECONDS.toNanos(8)) { lastHeartbeat = now; send(Wire.message("heartbeat")); }
        if (directEnabled) {
            // Every 10 seconds each STUN server gets a fresh 12-byte nonce, which replaces that
            // server's outstanding check.
            if (candidateExtension && udp != null && !udp.isClosed() && now - lastStun > TimeUnit.SECONDS.toNanos(10)) {
                lastStun = now;
                for (var target : stunServers) { byte[] nonce = Wire.random(12); stunChecks.put(target, new StunCheck(nonce, now)); sendUdp(Stun.request(nonce), target); }
            }
            if (candidateExtension) publishCandidates(now);
            List<Peer> check = new ArrayList<>(peers.values());
            // Rotating the list by an increasing cursor changes which peer probes first. With
            // three peers the starting peer cycles, so the shared probe budget is not always spent
            // on the same peer.
            if (!check.isEmpty()) Collections.rotate(check, probeCursor++ % check.size());
            for (Peer p : check) {
                if (udp != null && !udp.isClosed()) {
                    var probe = p.path.probe(now, probeBudget::take);
                    if (probe != null) sendUdp(p.crypto.seal(Wire.PING, probe.nonce()).encode(), probe.target());
                }
            }
            // Beacons are considered every 2 seconds. Each peer gets one every 10 seconds when its
            // path is already on a private address, otherwise every 2 seconds.
            if (lan != null && now - lastLan > TimeUnit.SECONDS.toNanos(2)) {
                lastLan = now;
                for (Peer peer : check) if (peer.transports && nearby.contains(peer.player)) {
                    InetSocketAddress path = peer.path.selected(now);
                    long interval = TimeUnit.SECONDS.toNanos(path != null && HostNetworks.privateAddress(path.getAddress()) ? 10 : 2);
                    if (now - peer.lastBeacon >= interval) { peer.lastBeacon = now; lan.send(lanBeacon(peer)); }
                }
            }
            // For each transport peer, LAN-learned endpoints come first, after dropping those
            // older than 30 seconds, then advertised ones. The predicate reports whether a UDP
            // path is selected, or the peer is under 150 ms old with UDP candidates.
            if (tcp != null) {
                Map<UUID, List<InetSocketAddress>> targets = new HashMap<>();
                for (Peer peer : check) if (peer.transports) {
                    LinkedHashSet<InetSocketAddress> endpoints = new LinkedHashSet<>();
                    peer.hostTcp.entrySet().removeIf(e -> now - e.getValue() > TimeUnit.SECONDS.toNanos(30));
                    endpoints.addAll(peer.hostTcp.keySet()); endpoints.addAll(peer.tcpCandidates);
                    targets.put(peer.session, List.copyOf(endpoints));
                }
                tcp.tick(now, targets, id -> { Peer peer = peers.get(id); return peer != null && (udp != null && peer.path.selected(now) != null || udp != null && peer.path.count() > 0 && now - peer.created < TimeUnit.MILLISECONDS.toNanos(150)); });
            }
        }
        // Queued audio is released on time even when no new audio arrives, and cleared for peers
        // that are no longer nearby.
        for (Peer peer : peers.values()) synchronized (peer) { if (!nearby.contains(peer.player)) peer.pending.clear(); else flush(peer, now); }
        int direct = (int) peers().stream().filter(PeerInfo::direct).count();
        // Listeners hear about peers again whenever the number of direct peers changes.
        if (direct != reportedDirect) { reportedDirect = direct; listener.peers(peers()); }
        } catch (Exception error) { networkFailure(ConnectionTrace.Stage.NETWORK_TICK, error); }
    }
    private boolean localTest() { return uri.getHost().equals("127.0.0.1"); }
    /**
     * The relay comes first among the STUN targets, followed by up to three discovery probes whose
     * resolved address is public, or loopback in the local test.
     */
    private void prepareDiscovery() {
        var servers = new LinkedHashSet<InetSocketAddress>(); servers.add(relay);
        for (var probe : discovery) {
            if (servers.size() >= 4) break;
            var address = new InetSocketAddress(probe.control().getHost(), probe.udpPort());
            if (!address.isUnresolved() && (Endpoints.isPublic(address.getAddress()) || localTest() && address.getAddress().isLoopbackAddress())) servers.add(address);
        }
        stunServers = List.copyOf(servers);
        if (!localTest()) hostAddresses = HostNetworks.publicAddresses();
    }
    /**
     * A reply counts only from a server with an outstanding check under 4 seconds old, and only if
     * the mapped address is public. Removing by both key and value means a reply cannot consume a
     * newer check.
     */
    private void receiveStun(byte[] bytes, InetSocketAddress source) {
        StunCheck check = stunChecks.get(source);
        if (check == null || System.nanoTime() - check.at > TimeUnit.SECONDS.toNanos(4)) return;
        InetSocketAddress mapped = Stun.mapped(bytes, check.nonce);
        if (!Endpoints.isPublic(mapped.getAddress()) && (!localTest() || !mapped.getAddress().isLoopbackAddress())) return;
        if (stunChecks.remove(source, check)) mappings.put(source, new Mapping(mapped, System.nanoTime()));
    }
    /**
     * Builds UDP candidates from up to two host addresses, router mappings and fresh STUN mappings
     * sorted for a stable order. TCP candidates are built the same way, with TCP mappings only
     * while the shared port works. Each list is cut to four, so earlier sources win.
     */
    private void publishCandidates(long now) {
        var endpoints = new LinkedHashSet<InetSocketAddress>();
        if (udp != null && !udp.isClosed()) hostAddresses.stream().limit(2).forEach(ip -> endpoints.add(new InetSocketAddress(ip, udp.getLocalPort())));
        if (router != null) endpoints.addAll(router.candidates(false));
        mappings.values().stream().filter(m -> now - m.at < TimeUnit.SECONDS.toNanos(30))
                .map(Mapping::endpoint).sorted(Comparator.comparing(InetSocketAddress::toString))
                .forEach(endpoints::add);
        JsonArray array = new JsonArray();
        endpoints.stream().limit(4).forEach(e -> array.add(Endpoints.write(e)));
        JsonArray tcpArray = new JsonArray();
        if (tcp != null) {
            var addresses = new LinkedHashSet<InetSocketAddress>();
            hostAddresses.stream().limit(2).forEach(ip -> addresses.add(new InetSocketAddress(ip, tcp.port())));
            if (router != null) addresses.addAll(router.candidates(true));
            if (tcp.sharedPortAvailable()) {
                tcpMappings.values().stream().filter(m -> now - m.at < TimeUnit.SECONDS.toNanos(60))
                        .map(Mapping::endpoint).forEach(addresses::add);
            }
            addresses.stream().limit(4).forEach(e -> tcpArray.add(Endpoints.write(e)));
        }
        // The message is sent only when the combined JSON differs from the last one sent. The tcp
        // list is included only with the transports extension.
        String signature = array + tcpArray.toString(); if (signature.equals(advertisedCandidates)) return;
        advertisedCandidates = signature; JsonObject message = Wire.message("candidates");
        message.add("candidates", array); if (transportExtension) message.add("tcp", tcpArray); send(message);
    }
    /**
     * Every relay datagram uses the next counter value, and nothing is sent before welcome
     * supplies the relay and key.
     */
    private boolean relayUdp(byte op, byte[] bytes) {
        return relay != null && udpKey != null && sendUdp(Wire.datagram(session, udpCounter.getAndIncrement(), op, bytes, udpKey, false), relay);
    }
    /**
     * Returns false when UDP is off, there is no target or the session ended. Send errors are
     * traced and reported as false.
     */
    private boolean sendUdp(byte[] bytes, InetSocketAddress target) {
        if (udp == null || target == null || ended.get()) return false;
        try { udp.send(new DatagramPacket(bytes, bytes.length, target)); return true; }
        catch (IOException error) { networkFailure(ConnectionTrace.Stage.UDP_SEND, error); return false; }
    }
    /**
     * Dropped before the WebSocket opens or after the session ends. handle discards an earlier
     * write's failure so the chain continues, and a failed send ends the session.
     */
    private synchronized void send(JsonObject j) {
        WebSocket socket = ws; if (socket == null || ended.get()) return;
        String value = Wire.GSON.toJson(j);
        writes = writes.handle((v, e) -> null)
                .thenCompose(v -> socket.sendText(value, true))
                .exceptionally(e -> { fail("Voice control send failed", e); return null; });
    }

    /**
     * Returns true when the frame is queued, not when it is delivered. A thirteenth outstanding
     * frame is refused, and the counter drops as each write completes.
     */
    private synchronized boolean sendBinary(byte[] bytes) {
        WebSocket socket = ws; if (socket == null || ended.get()) return false;
        if (pendingSends.incrementAndGet() > 12) { pendingSends.decrementAndGet(); return false; }
        writes = writes.handle((v, e) -> null)
                .thenCompose(v -> socket.sendBinary(ByteBuffer.wrap(bytes), true))
                .whenComplete((v, e) -> { pendingSends.decrementAndGet(); if (e != null) fail("Voice send failed", e); });
        return true;
    }
    private void fail(String reason) { fail(reason, null); }
    /**
     * Runs once. Connection-level failures before welcome mark this URI as failed in
     * NodeSelection. The order is: trace, complete connected, stop both clocks, close TCP, LAN,
     * router, UDP and the WebSocket, shut down the HTTP client, and finally tell the listener.
     */
    private synchronized void fail(String reason, Throwable cause) {
        if (!ended.compareAndSet(false, true)) return;
        if (!ready && Set.of("Cannot connect to voice service", "Voice handshake timed out", "Voice connection failed", "Voice control send failed").contains(reason)) NodeSelection.failed(uri);
        trace.recordForAttempt(traceAttempt, "SESSION_CLOSED", reason.equals("Voice session closed") ? "CLOSED" : reason.equals("Voice handshake timed out") ? "TIMEOUT" : "FAILED", elapsed(connectStarted), cause, -1);
        ready = false; connected.completeExceptionally(new IOException(reason, cause)); clock.shutdownNow();
        if (discoveryClock != null) discoveryClock.shutdownNow();
        if (tcp != null) tcp.close(); if (lan != null) lan.close(); if (router != null) router.close();
        if (udp != null) udp.close();
        WebSocket socket = ws; if (socket != null) socket.abort(); tlsFallback.close();
        RuntimeCompat.shutdown(http); listener.closed(reason);
    }
    /**
     * Normal shutdown uses the same path as a failure, traced as CLOSED.
     */
    @Override public void close() { fail("Voice session closed"); }

    private final TlsFallback tlsFallback;
    private final ConnectionTrace trace;
    private final int traceAttempt;
    /**
     * Time of the last trace record for each stage, used to rate-limit networkFailure.
     */
    private final ConcurrentMap<ConnectionTrace.Stage, Long> lastTraceFailure = new ConcurrentHashMap<>();
    private long connectStarted;
    /**
     * Records at most one failure per stage every 30 seconds. compute makes check and update
     * atomic: failures at 0 s, 10 s and 31 s trace twice, at 0 s and 31 s.
     */
    private void networkFailure(ConnectionTrace.Stage stage, Throwable error) {
        long now = System.nanoTime();
        lastTraceFailure.compute(stage, (ignored, previous) -> {
            if (previous != null && now - previous < TimeUnit.SECONDS.toNanos(30)) return previous;
            trace.recordForAttempt(traceAttempt, stage, ConnectionTrace.Result.FAILED, elapsed(connectStarted), error, -1);
            return now;
        });
    }

    /**
     * Returns -1 when the start time is 0, which is the case for connectStarted before connect
     * runs.
     */
    private static long elapsed(long started) { return started == 0 ? -1 : TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started); }

    /**
     * Daemon threads do not keep the JVM alive when the application exits without closing the
     * client.
     */
    private static Thread daemon(Runnable r, String name) { Thread t = new Thread(r, name); t.setDaemon(true); return t; }
}
