// Stands in for the external voice relay and its directory, which cannot be had here. Written from
// VoiceClient's and NetworkDirectory's side of the protocol: the control WebSocket /voice, relay UDP
// with STUN, the directory /route and the TCP discovery answer /endpoint, all on one address (127.0.0.1 by default).
package dev.branovan.everywhere.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import dev.branovan.everywhere.core.Endpoints;
import dev.branovan.everywhere.core.ReplayWindow;
import dev.branovan.everywhere.core.SessionProof;
import dev.branovan.everywhere.core.Stun;
import dev.branovan.everywhere.core.Wire;
import dev.branovan.everywhere.core.WorldPresence;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.DetectorConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/**
 * Usage: {@code Relay [--host 127.0.0.1] [--port 8765] [--udp-port 8766] [--refuse-online] [--tls KEYSTORE
 * --tls-password PASSWORD [--split-hello-only]]}: {@code --tls} serves wss and https from a PKCS12 keystore.
 * Peers are the sessions of one room and dimension that list each other in {@code nearby} (and whose
 * presence snapshots match where both sent one); frames pass only between such peers. A join for a player who already has a session
 * replaces that session ("Session replaced by reconnect"), so a client whose old socket died gets back
 * in at once; only an unverified join without a valid resumption proof cannot push out a verified one
 * ("This player already has a session").
 */
public final class Relay implements AutoCloseable {
    private final Server server = new Server();
    private final ServerConnector connector;
    private final String host, scheme;
    private final DatagramSocket udp;
    private final boolean refuseOnline;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Conn> sessions = new ConcurrentHashMap<>();
    // Sessions that ended in the last two minutes, which a join may still resume.
    private final Map<UUID, Conn> ended = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "relay-timer"); t.setDaemon(true); return t; });

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.log.org.eclipse.jetty", "warn");
        int port = 8765, udpPort = 8766; boolean refuse = false, splitHelloOnly = false; String host = "127.0.0.1", password = null; Path keystore = null;
        for (int i = 0; i < args.length; i++) switch (args[i]) {
            case "--host" -> host = args[++i];
            case "--tls" -> keystore = Path.of(args[++i]);
            case "--tls-password" -> password = args[++i];
            case "--split-hello-only" -> splitHelloOnly = true;
            case "--port" -> port = Integer.parseInt(args[++i]);
            case "--udp-port" -> udpPort = Integer.parseInt(args[++i]);
            case "--refuse-online" -> refuse = true;
            default -> throw new IllegalArgumentException("Unknown option " + args[i]);
        }
        Relay relay = start(host, port, udpPort, refuse, keystore, password, splitHelloOnly);
        System.out.println("Relay listening on " + relay.control() + ", UDP " + relay.udpPort());
    }

    /** Port 0 takes a free port, as tests do; {@link #port()} and {@link #udpPort()} tell which. */
    public static Relay start(int port, int udpPort, boolean refuseOnline) throws Exception { return start("127.0.0.1", port, udpPort, refuseOnline, null, null, false); }

    /** A keystore serves wss and https; without one, ws and http. */
    public static Relay start(String host, int port, int udpPort, boolean refuseOnline, Path keystore, String password, boolean splitHelloOnly) throws Exception {
        Relay relay = new Relay(host, udpPort, refuseOnline, keystore, password, splitHelloOnly);
        try { relay.connector.setHost(host); relay.connector.setPort(port); relay.server.start(); } catch (Exception e) { relay.close(); throw e; }
        return relay;
    }

    private Relay(String host, int udpPort, boolean refuseOnline, Path keystore, String password, boolean splitHelloOnly) throws IOException {
        this.host = host; this.refuseOnline = refuseOnline; scheme = keystore == null ? "ws" : "wss"; udp = new DatagramSocket(new InetSocketAddress(host, udpPort));
        HttpConnectionFactory http = new HttpConnectionFactory();
        if (keystore == null) connector = new ServerConnector(server, http);
        else {
            SslContextFactory.Server tls = new SslContextFactory.Server(); tls.setKeyStorePath(keystore.toString()); tls.setKeyStorePassword(password);
            connector = splitHelloOnly ? new ServerConnector(server, splitHelloOnly(tls, http.getProtocol()), http) : new ServerConnector(server, tls, http);
        }
        server.addConnector(connector);
        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, container -> container.addMapping("/voice", (rq, rs, cb) -> new Conn()));
        ws.setHandler(new Handler.Abstract() {
            @Override public boolean handle(Request request, Response response, org.eclipse.jetty.util.Callback callback) {
                String path = Request.getPathInContext(request); JsonObject body;
                if (path.equals("/route")) {
                    // The directory names this relay as the node and as its only probe, for example
                    // {"control":"ws://127.0.0.1:8765/voice","probes":[{"control":"ws://127.0.0.1:8765/voice","udpPort":8766}]}.
                    body = new JsonObject(); body.addProperty("control", control().toString());
                    JsonObject probe = new JsonObject(); probe.addProperty("control", control().toString()); probe.addProperty("udpPort", udpPort());
                    JsonArray probes = new JsonArray(); probes.add(probe); body.add("probes", probes);
                    System.out.println("route room=" + brief(Request.extractQueryParameters(request).getValue("room")));
                } else if (path.equals("/endpoint")) {
                    // The address and port this TCP connection comes from, as TcpDiscovery asks for it.
                    body = Endpoints.write((InetSocketAddress) request.getConnectionMetaData().getRemoteSocketAddress());
                    response.getHeaders().put(HttpHeader.CONNECTION, "close");
                } else return false;
                response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
                Content.Sink.write(response, true, body.toString(), callback); return true;
            }
        });
        server.setHandler(ws);
        Thread reader = new Thread(this::readUdp, "relay-udp"); reader.setDaemon(true); reader.start();
        // A connection silent for 20 s is closed; VoiceClient sends a heartbeat every 8 s.
        timer.scheduleAtFixedRate(() -> conns.forEach(c -> { if (System.nanoTime() - c.seen > TimeUnit.SECONDS.toNanos(20))
            drop(c, c.id == null ? 1008 : 1000, c.id == null ? "Join timeout" : "Voice heartbeat timed out"); }), 1, 1, TimeUnit.SECONDS);
    }

    public int port() { return connector.getLocalPort(); }
    public int udpPort() { return udp.getLocalPort(); }
    public URI control() { return URI.create(scheme + "://" + host + ":" + port() + "/voice"); }
    @Override public void close() throws Exception { timer.shutdownNow(); udp.close(); server.stop(); }

    /** One control connection; after its join, one session. Public because Jetty looks up its methods. */
    public final class Conn implements Session.Listener.AutoDemanding {
        final String challenge = HexFormat.of().formatHex(Wire.random(20));
        final AtomicBoolean gone = new AtomicBoolean();
        final Map<InetSocketAddress, byte[]> challenges = new ConcurrentHashMap<>();
        final AtomicLong counter = new AtomicLong();
        final ReplayWindow replay = new ReplayWindow();
        volatile long seen = System.nanoTime();
        volatile Session ws;
        volatile InetSocketAddress bound;
        volatile Set<UUID> peers = Set.of();
        volatile UUID id;
        UUID player; String name, room, dimension, key, sent = "[]"; boolean verified, transports; byte[] udpKey;
        Set<UUID> nearby = Set.of(); WorldPresence.Snapshot presence; JsonArray candidates = new JsonArray(), tcp = new JsonArray();

        @Override public void onWebSocketOpen(Session session) {
            ws = session; conns.add(this);
            JsonObject j = Wire.message("challenge"); j.addProperty("protocol", 1); j.addProperty("challenge", challenge); j.addProperty("resumption", true); send(j);
        }
        @Override public void onWebSocketText(String text) {
            seen = System.nanoTime();
            try { control(this, Wire.parse(text)); } catch (Exception invalid) { drop(this, 1008, "Invalid control message"); }
        }
        @Override public void onWebSocketBinary(ByteBuffer data, Callback callback) {
            seen = System.nanoTime(); byte[] bytes = new byte[data.remaining()]; data.get(bytes); callback.succeed();
            // Frames that came over the WebSocket leave over the WebSocket (end frames rely on it).
            try { Conn to = route(this, Wire.decode(bytes)); if (to != null) to.ws.sendBinary(ByteBuffer.wrap(bytes), Callback.NOOP); } catch (IllegalArgumentException ignored) {}
        }
        // A failed connection is closed next, and onWebSocketClose tells of it.
        @Override public void onWebSocketError(Throwable error) {}
        @Override public void onWebSocketClose(int code, String reason, Callback callback) { callback.succeed(); drop(this, 0, code + (reason == null || reason.isEmpty() ? "" : " " + reason)); }

        void send(JsonObject j) { ws.sendText(j.toString(), Callback.NOOP); }
        void reply(byte op, byte[] body, InetSocketAddress target) { sendUdp(Wire.datagram(id, counter.getAndIncrement(), op, body, udpKey, true), target); }
        JsonObject entry() {
            JsonObject e = new JsonObject(); e.addProperty("session", id.toString()); e.addProperty("player", player.toString());
            e.addProperty("name", name); e.addProperty("key", key); e.addProperty("verified", verified); e.addProperty("transports", transports ? 1 : 0);
            InetSocketAddress b = bound; if (b != null) { e.addProperty("ip", b.getAddress().getHostAddress()); e.addProperty("port", b.getPort()); }
            e.add("candidates", candidates); e.add("tcp", tcp); return e;
        }
    }

    private synchronized void control(Conn c, JsonObject j) throws Exception {
        if (c.gone.get()) return;
        String type = Wire.string(j, "type", 24);
        if (c.id == null != type.equals("join")) throw new IllegalArgumentException("Message order");
        switch (type) {
            case "join" -> join(c, j);
            case "nearby" -> {
                JsonArray players = j.getAsJsonArray("players"); if (players.size() > 24) throw new IllegalArgumentException("Nearby limit");
                Set<UUID> ids = new HashSet<>(); for (JsonElement e : players) ids.add(UUID.fromString(e.getAsString()));
                WorldPresence.Snapshot presence = j.has("presence") ? WorldPresence.read(j.getAsJsonObject("presence")) : null;
                if (presence != null && !presence.player().equals(c.player)) throw new IllegalArgumentException("Presence player");
                c.nearby = ids; c.presence = presence;
            }
            case "candidates" -> { c.candidates = endpoints(j.getAsJsonArray("candidates")); if (j.has("tcp")) c.tcp = endpoints(j.getAsJsonArray("tcp")); }
            // A client that lost its relay UDP says so; frames for it go over the WebSocket until it binds again.
            case "path" -> { if (!j.get("udp").getAsBoolean()) c.bound = null; }
            case "heartbeat" -> { return; }
            default -> throw new IllegalArgumentException("Message type");
        }
        refresh();
    }

    private void join(Conn c, JsonObject j) throws Exception {
        UUID player = Wire.id(j, "player"); String name = Wire.string(j, "name", 16), room = Wire.string(j, "room", 128);
        String dimension = Wire.string(j, "dimension", 128), key = Wire.string(j, "key", 128); boolean online = j.get("online").getAsBoolean();
        Wire.unbase64(key, 64); c.name = name;
        if (online && refuseOnline) { drop(c, 1008, "Account verification failed"); return; }
        // Resumption: the proof is the previous session's UDP key signing this join, see SessionProof.
        UUID previousId = j.has("previousSession") ? Wire.id(j, "previousSession") : null;
        Conn old = sessions.values().stream().filter(s -> s.player.equals(player)).findFirst().orElse(null), previous = previousId == null ? null : sessions.getOrDefault(previousId, ended.get(previousId));
        boolean resumed = previous != null && j.has("sessionProof") && previous.player.equals(player) && previous.room.equals(room)
                && MessageDigest.isEqual(SessionProof.sign(previous.udpKey, previous.id, player, room, c.challenge, key), Wire.unbase64(Wire.string(j, "sessionProof", 64), 32));
        if (resumed && ended.remove(previous.id) == null) old = previous;
        if (old != null && !resumed && old.verified && !online) { drop(c, 1008, "This player already has a session"); return; }
        if (old != null) drop(old, 4000, "Session replaced by reconnect");
        c.player = player; c.room = room; c.dimension = dimension; c.key = key; c.verified = online;
        c.transports = j.has("transports") && j.get("transports").getAsInt() == 1; c.udpKey = Wire.random(32); c.id = UUID.randomUUID(); sessions.put(c.id, c);
        JsonObject welcome = Wire.message("welcome"); welcome.addProperty("session", c.id.toString()); welcome.addProperty("udpKey", Wire.base64(c.udpKey));
        welcome.addProperty("udpPort", udpPort()); welcome.addProperty("verified", online); welcome.addProperty("candidates", true);
        if (c.transports) welcome.addProperty("transports", 1);
        welcome.addProperty("presence", 1); c.send(welcome);
        System.out.println("join " + name + " room=" + brief(room) + " dim=" + dimension + " verified=" + online + (resumed ? " resumed" : ""));
    }

    /** Endpoints as the client reads them, at most 4; unreadable ones are left out. */
    private static JsonArray endpoints(JsonArray given) {
        JsonArray out = new JsonArray();
        for (JsonElement e : given) try { if (out.size() < 4) out.add(Endpoints.write(Endpoints.read(e.getAsJsonObject(), true))); } catch (RuntimeException ignored) {}
        return out;
    }

    /**
     * Recomputes every session's peers and sends a session its list when the list's JSON changed.
     * Alice and Bob are peers when both are in room r and dimension d, Alice lists Bob's player and
     * Bob lists Alice's, and, if both sent presence, WorldPresence.matches says they see each other.
     */
    private synchronized void refresh() {
        for (Conn s : sessions.values()) {
            JsonArray list = new JsonArray(); Set<UUID> ids = new HashSet<>();
            for (Conn t : sessions.values())
                if (t != s && ids.size() < 24 && t.room.equals(s.room) && t.dimension.equals(s.dimension) && s.nearby.contains(t.player) && t.nearby.contains(s.player)
                        && (s.presence == null || t.presence == null || WorldPresence.matches(s.presence, t.presence))) { ids.add(t.id); list.add(t.entry()); }
            s.peers = ids; String text = list.toString();
            if (!text.equals(s.sent)) { s.sent = text; JsonObject m = Wire.message("peers"); m.add("peers", list); s.send(m); }
        }
    }

    /** The session a frame from c goes to: only one of c's current peers, and only as c. */
    private Conn route(Conn c, Wire.Frame frame) {
        Conn to = sessions.get(frame.to());
        return c.id != null && sessions.get(c.id) == c && frame.from().equals(c.id) && to != null && c.peers.contains(to.id) ? to : null;
    }

    private void drop(Conn c, int code, String reason) {
        if (!c.gone.compareAndSet(false, true)) return;
        conns.remove(c); boolean joined = c.id != null && sessions.remove(c.id, c);
        System.out.println("close " + (c.name == null ? "connection" : c.name) + ": " + reason);
        // Code 0: the client closed it.
        if (code != 0) c.ws.close(code, reason, Callback.NOOP);
        if (joined) { ended.put(c.id, c); timer.schedule(() -> ended.remove(c.id, c), 2, TimeUnit.MINUTES); refresh(); }
    }

    private void readUdp() {
        byte[] buffer = new byte[Wire.MAX_UDP + 1];
        while (!udp.isClosed()) try {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length); udp.receive(packet);
            byte[] bytes = Arrays.copyOf(buffer, packet.getLength()); InetSocketAddress source = (InetSocketAddress) packet.getSocketAddress();
            if (Stun.isRequest(bytes)) { sendUdp(Stun.response(bytes, source), source); continue; }
            Conn c = sessions.get(Wire.datagramSession(bytes)); if (c == null) continue;
            Wire.Datagram d = Wire.openDatagram(bytes, c.udpKey, false);
            if (!c.replay.accept(d.sequence())) continue;
            switch (d.op()) {
                // BIND from a new source is answered with a 16-byte challenge; CONFIRM echoing it binds
                // that source; BIND from the bound source is answered BOUND at once.
                case Wire.BIND -> { if (source.equals(c.bound)) c.reply(Wire.BOUND, new byte[0], source); else { byte[] nonce = Wire.random(16); c.challenges.put(source, nonce); c.reply(Wire.CHALLENGE, nonce, source); } }
                case Wire.CONFIRM -> {
                    byte[] nonce = c.challenges.get(source); if (nonce == null || !MessageDigest.isEqual(nonce, d.body())) continue;
                    c.challenges.remove(source); boolean fresh = !source.equals(c.bound); c.bound = source; c.reply(Wire.BOUND, new byte[0], source);
                    if (fresh) { System.out.println("bound " + c.name + " udp"); refresh(); }
                }
                case Wire.ROUTE -> {
                    Conn to = route(c, Wire.decode(d.body())); InetSocketAddress target = to == null ? null : to.bound;
                    if (target != null) to.reply(Wire.ROUTE, d.body(), target); else if (to != null) to.ws.sendBinary(ByteBuffer.wrap(d.body()), Callback.NOOP);
                }
                default -> {}
            }
        } catch (IOException | RuntimeException ignored) {}
    }
    private void sendUdp(byte[] bytes, InetSocketAddress target) { try { udp.send(new DatagramPacket(bytes, bytes.length, target)); } catch (IOException ignored) {} }

    /**
     * --split-hello-only stands in for a network that filters TLS by its first record: a first record
     * that holds a whole ClientHello (22 3 1 0 200, then 1 0 0 196 and the 196 bytes) is closed before
     * it reaches the relay; one split over records, as TlsFragmentProxy sends it (22 3 1 0 1, then 1), passes.
     */
    private static DetectorConnectionFactory splitHelloOnly(SslContextFactory.Server tls, String next) {
        SslConnectionFactory split = new SslConnectionFactory(tls, next) {
            @Override public Detection detect(ByteBuffer b) {
                int p = b.position(); if (b.remaining() < 5) return Detection.NEED_MORE_BYTES;
                int record = (b.get(p + 3) & 255) << 8 | b.get(p + 4) & 255;
                if (b.get(p) != 22) return Detection.NOT_RECOGNIZED; if (record < 4) return Detection.RECOGNIZED;
                if (b.remaining() < 9) return Detection.NEED_MORE_BYTES;
                return 4 + ((b.get(p + 6) & 255) << 16 | (b.get(p + 7) & 255) << 8 | b.get(p + 8) & 255) > record ? Detection.RECOGNIZED : Detection.NOT_RECOGNIZED;
            }
        };
        // What the detection refuses is closed, not handed to the next protocol.
        return new DetectorConnectionFactory(split) { @Override protected void nextProtocol(Connector connector, EndPoint endPoint, ByteBuffer buffer) { endPoint.close(); } };
    }

    private static String brief(String room) { return room == null ? "-" : room.length() <= 6 ? room : room.substring(0, 6) + ".."; }
}
