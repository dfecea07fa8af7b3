/*
 * Carries sealed frames to peers over TCP. A listener thread accepts inbound sockets, and the
 * periodic tick dials peers that are neither TCP-ready nor UDP-ready. Both routes pass through a
 * mutual challenge-response handshake before a Connection is registered for the peer. Each
 * Connection runs one reader and one writer thread and takes outgoing frames through a bounded
 * queue. Liveness rests on PING nonces that tick sends and readLoop confirms. Outgoing sockets
 * first try to bind the listener's own port and move to ephemeral ports once that fails. close
 * stops the listener, handshakes, connections and the deadline thread.
 */
package dev.branovan.everywhere.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

final class TcpTransport implements AutoCloseable {
    /**
     * Callbacks supplied by the owner: an address check for each peer, the crypto for a peer (null
     * means unknown or gone), and delivery of VOICE and END payloads.
     */
    interface Handler {
        boolean permits(UUID peer, InetAddress address);
        PeerCrypto crypto(UUID peer);
        void received(Wire.Frame frame, byte[] payload);
    }

    @FunctionalInterface
    interface SharedPortBinder {
        void bind(SocketChannel socket, int port) throws IOException;
    }

    /**
     * Thrown only when the caller demands the shared port and an earlier bind attempt already
     * recorded a failure.
     */
    static final class SharedPortUnavailableException extends BindException {
        SharedPortUnavailableException(Throwable cause) {
            super("TCP shared listener port unavailable");
            if (cause != null) initCause(cause);
        }
    }

    /**
     * Counters for one peer, readable through diagnostics. lastFailure is reset to empty on each
     * successful handshake.
     */
    private static final class Statistics {
        final LongAdder attempts = new LongAdder();
        final LongAdder established = new LongAdder();
        final LongAdder failures = new LongAdder();
        volatile String lastFailure = "";
    }

    record Diagnostics(long attempts, long established, long failures, String lastFailure, boolean connecting, boolean ready) {}

    private final UUID self;
    private final int localPort;
    private final Handler handler;
    private final ServerSocketChannel server;
    private final SharedPortBinder sharedPortBinder;
    private final Object sharedBindLock = new Object();
    /**
     * Set once at the first BindException and never cleared, so every later outgoing socket skips
     * straight to an ephemeral port.
     */
    private volatile BindException sharedPortFailure;
    private final ConcurrentMap<UUID, Connection> connections = new ConcurrentHashMap<>();
    /**
     * Sockets still inside handshake. The set is capped at 8 by accept, tick and handshake itself.
     */
    private final Set<Socket> handshakes = ConcurrentHashMap.newKeySet();
    /**
     * Sockets made by openSocket, kept so close can abort a blocking connect. tick prunes the ones
     * already closed.
     */
    private final Set<Socket> opened = ConcurrentHashMap.newKeySet();
    /**
     * Peers with a connect thread in flight, so tick never starts a second one for the same peer.
     */
    private final Set<UUID> connecting = ConcurrentHashMap.newKeySet();
    private final ConcurrentMap<UUID, Statistics> statistics = new ConcurrentHashMap<>();
    /**
     * retry holds the earliest nanoTime for the next dial and cursor counts dial attempts. Both
     * are plain maps because only the synchronized tick touches them.
     */
    private final Map<UUID, Long> retry = new HashMap<>();
    private final Map<UUID, Integer> cursor = new HashMap<>();
    private final RateLimit acceptBudget = new RateLimit(8.0, 8.0);
    private final RateLimit connectBudget = new RateLimit(4.0, 8.0);
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * One daemon thread closes sockets whose handshake or caller-set deadline runs out.
     */
    private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "everywhere-tcp-deadlines");
        thread.setDaemon(true);
        return thread;
    });

    TcpTransport(UUID self, int preferredPort, Handler handler) throws IOException {
        this(self, preferredPort, handler, (socket, port) -> socket.bind(new InetSocketAddress(port)));
    }

    TcpTransport(UUID self, int preferredPort, Handler handler, SharedPortBinder sharedPortBinder) throws IOException {
        this.self = self; this.handler = handler; this.sharedPortBinder = Objects.requireNonNull(sharedPortBinder);
        // The accept thread starts only after the listener is bound, so it never sees a null
        // server.
        server = listener(preferredPort); localPort = server.socket().getLocalPort();
        RuntimeCompat.start("everywhere-tcp-accept", this::accept);
    }

    /**
     * Binds the preferred port with a backlog of 16, treating negative values as 0. If the port is
     * occupied, it binds an ephemeral port with the same reuse options. On any other failure the
     * channel is closed before rethrowing.
     */
    private static ServerSocketChannel listener(int preferred) throws IOException {
        ServerSocketChannel result = ServerSocketChannel.open();
        try {
            result.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            if (result.supportedOptions().contains(StandardSocketOptions.SO_REUSEPORT)) result.setOption(StandardSocketOptions.SO_REUSEPORT, true);
            try {
                result.bind(new InetSocketAddress(Math.max(0, preferred)), 16);
            } catch (BindException occupied) {
                result.close();
                result = ServerSocketChannel.open();
                result.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                if (result.supportedOptions().contains(StandardSocketOptions.SO_REUSEPORT)) result.setOption(StandardSocketOptions.SO_REUSEPORT, true);
                result.bind(new InetSocketAddress(0), 16);
            }
            return result;
        } catch (IOException | RuntimeException failure) {
            result.close();
            throw failure;
        }
    }

    int port() { return localPort; }
    boolean sharedPortAvailable() { return sharedPortFailure == null; }
    BindException sharedPortFailure() { return sharedPortFailure; }
    boolean isClosed() { return closed.get(); }

    boolean ready(UUID peer) {
        Connection connection = connections.get(peer);
        return connection != null && connection.alive(System.nanoTime());
    }

    Diagnostics diagnostics(UUID peer) {
        Statistics value = statistics.get(peer);
        return new Diagnostics(value == null ? 0 : value.attempts.sum(),
                value == null ? 0 : value.established.sum(),
                value == null ? 0 : value.failures.sum(),
                value == null ? "" : value.lastFailure,
                connecting.contains(peer), ready(peer));
    }

    /**
     * Returns false without queueing when there is no live connection. A full 32-slot queue closes
     * the connection instead of blocking the caller.
     */
    boolean send(UUID peer, byte[] wire) {
        Connection connection = connections.get(peer);
        if (connection == null || !connection.alive(System.nanoTime())) return false;
        if (connection.queue.offer(wire)) return true;
        connection.close(); return false;
    }

    /**
     * Closes connections to peers outside active and drops their statistics. It leaves the retry
     * and cursor state to the next tick.
     */
    void retain(Set<UUID> active) {
        connections.forEach((peer, connection) -> { if (!active.contains(peer)) connection.close(); });
        statistics.keySet().retainAll(active);
    }

    /**
     * Runs in two passes. The first closes dead or dropped connections and sends a fresh PING
     * nonce every 1 s, or every 2 s while an earlier nonce is unanswered. The second starts a
     * connect thread for each peer that still needs one.
     */
    synchronized void tick(long now, Map<UUID, List<InetSocketAddress>> endpoints, Predicate<UUID> udpReady) {
        if (closed.get()) return;
        opened.removeIf(socket -> socket.isClosed());
        retry.keySet().retainAll(endpoints.keySet());
        cursor.keySet().retainAll(endpoints.keySet());
        statistics.keySet().retainAll(endpoints.keySet());
        connections.forEach((peer, connection) -> {
            if (!endpoints.containsKey(peer) || !connection.alive(now)) { connection.close(); return; }
            // A new nonce replaces any outstanding one, so a late PONG for the old nonce no longer
            // counts.
            if (now - connection.lastPing > TimeUnit.SECONDS.toNanos(connection.nonce == null ? 1 : 2)) {
                connection.lastPing = now; connection.nonce = Wire.random(16);
                PeerCrypto crypto = handler.crypto(peer);
                if (crypto == null || !connection.queue.offer(crypto.seal(Wire.PING, connection.nonce).encode())) connection.close();
            }
        });
        for (Map.Entry<UUID, List<InetSocketAddress>> entry : endpoints.entrySet()) {
            UUID peer = entry.getKey(); List<InetSocketAddress> addresses = entry.getValue();
            // A peer is skipped if TCP or UDP already reaches it, if a dial is in flight, if 8
            // handshakes are running, if its retry time has not come, or if connectBudget refuses.
            if (closed.get() || addresses.isEmpty() || ready(peer) || udpReady.test(peer) || connecting.contains(peer) || handshakes.size() >= 8 || now < retry.getOrDefault(peer, 0L) || !connectBudget.take()) continue;
            // Addresses are tried round-robin. With 3 addresses, attempt 5 (current 4) picks index
            // 1, and floorMod keeps the index valid after the counter wraps negative.
            int current = cursor.merge(peer, 1, Integer::sum) - 1; InetSocketAddress address = addresses.get(Math.floorMod(current, addresses.size()));
            // The first six attempts wait 1 s between them and later ones wait 10 s. The peer is
            // marked connecting before the thread starts, and the thread clears the mark in
            // finally.
            retry.put(peer, now + TimeUnit.SECONDS.toNanos(current < 6 ? 1 : 10)); connecting.add(peer);
            RuntimeCompat.start("everywhere-tcp-connect", () -> { try { connect(peer, address); } finally { connecting.remove(peer); } });
        }
    }

    /**
     * The socket joins opened before the closed check, so a close that races this call either sees
     * it in opened or is caught by the check. The connect waits at most 900 ms and reads time out
     * after 1500 ms.
     */
    Socket openSocket(InetSocketAddress destination, boolean requireShared) throws IOException {
        SocketChannel socketChannel = boundSocket(requireShared);
        try {
            Socket socket = socketChannel.socket(); socket.setTcpNoDelay(true); socket.setSoTimeout(1500);
            opened.add(socket);
            if (closed.get()) throw new SocketException("Closed");
            socket.connect(destination, 900); return socket;
        } catch (IOException | RuntimeException failure) {
            socketChannel.close();
            throw failure;
        }
    }

    /**
     * The shared-port attempt runs under sharedBindLock so that only one thread records the first
     * failure. If the bound local port differs from the listener's, that also counts as a
     * BindException. The ephemeral bind happens outside the lock.
     */
    private SocketChannel boundSocket(boolean requireShared) throws IOException {
        SocketChannel socket;
        synchronized (sharedBindLock) {
            if (closed.get()) throw new SocketException("Closed");
            if (sharedPortFailure == null) {
                socket = SocketChannel.open();
                try {
                    socket.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                    if (socket.supportedOptions().contains(StandardSocketOptions.SO_REUSEPORT)) socket.setOption(StandardSocketOptions.SO_REUSEPORT, true);
                    try {
                        sharedPortBinder.bind(socket, port());
                        if (socket.socket().getLocalPort() != port()) throw new BindException("TCP listener port not shared");
                        return socket;
                    } catch (BindException occupied) {
                        // Remember the failure so later sockets fall back to an ephemeral port.
                        sharedPortFailure = occupied;
                    }
                } catch (IOException | RuntimeException failure) {
                    socket.close();
                    throw failure;
                }
                // Reached only after a BindException, which leaves this channel unused.
                socket.close();
            }
            if (requireShared) throw new SharedPortUnavailableException(sharedPortFailure);
        }
        socket = SocketChannel.open();
        try {
            socket.bind(new InetSocketAddress(0));
        } catch (IOException | RuntimeException failure) {
            socket.close();
            throw failure;
        }
        return socket;
    }

    /**
     * Closes the socket on the deadlines thread after the delay, unless the returned future is
     * cancelled first.
     */
    ScheduledFuture<?> deadline(Socket socket, long milliseconds) {
        return deadlines.schedule(() -> closeSocket(socket), milliseconds, TimeUnit.MILLISECONDS);
    }

    /**
     * Tries one address for the peer and records the outcome. Peers without crypto or not
     * permitted at that address are skipped without counting an attempt.
     */
    private void connect(UUID peer, InetSocketAddress destination) {
        if (closed.get() || handler.crypto(peer) == null || !handler.permits(peer, destination.getAddress())) return;
        Statistics value = statistics.computeIfAbsent(peer, ignored -> new Statistics());
        value.attempts.increment();
        Socket socket = null;
        try {
            socket = openSocket(destination, false); handshake(socket, peer);
        } catch (Exception failure) {
            value.failures.increment();
            // A non-null socket means openSocket succeeded, so the failure came from the
            // handshake. Timeouts and missing routes are checked first and keep their own labels
            // whichever step threw them.
            value.lastFailure = failure instanceof SocketTimeoutException ? "timeout"
                    : failure instanceof NoRouteToHostException ? "no-route"
                    : socket != null ? "handshake-failed"
                    : failure instanceof ConnectException ? "connect-failed" : "socket-unavailable";
            closeSocket(socket);
        }
    }

    /**
     * Runs until close. When acceptBudget refuses or 8 handshakes are running, an accepted socket
     * is closed at once. An IOException ends the loop only after close has set the flag.
     */
    private void accept() {
        while (!closed.get()) {
            try {
                Socket socket = server.accept().socket(); socket.setTcpNoDelay(true); socket.setSoTimeout(1500);
                if (acceptBudget.take() && handshakes.size() < 8) RuntimeCompat.start("everywhere-tcp-handshake", () -> {
                    try { handshake(socket, null); } catch (Exception ignored) { closeSocket(socket); }
                });
                else socket.close();
            } catch (IOException ignored) { if (closed.get()) return; }
        }
    }

    /**
     * Authenticates both ends within a 1600 ms deadline. The dialling side (expected non-null)
     * sends PING(challenge) first. A PING received first is answered with a PONG of its nonce, and
     * the accepting side also sends its own challenge there. Either way each side must get back a
     * PONG echoing its own 16-byte challenge. The finally block closes the socket unless a
     * Connection took ownership.
     */
    private void handshake(Socket socket, UUID expected) throws Exception {
        if (closed.get() || handshakes.size() >= 8) { socket.close(); return; }
        handshakes.add(socket); ScheduledFuture<?> timeout = deadlines.schedule(() -> closeSocket(socket), 1600, TimeUnit.MILLISECONDS);
        boolean owned = false; try {
            DataInputStream input = new DataInputStream(socket.getInputStream()); DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            byte[] challenge = Wire.random(16);
            if (expected != null) {
                PeerCrypto crypto = handler.crypto(expected);
                if (crypto == null) throw new IOException("Peer left");
                write(output, crypto.seal(Wire.PING, challenge).encode());
            }
            // The first frame must be addressed to this node and must come from the expected peer
            // when dialling. The permits check covers the address the frame arrived from.
            Wire.Frame first = read(input); UUID remote = first.from();
            if (!first.to().equals(self) || (expected != null && !expected.equals(remote)) || !handler.permits(remote, socket.getInetAddress()))
                throw new IOException("TCP peer binding");
            PeerCrypto crypto = handler.crypto(remote);
            if (crypto == null) throw new IOException("Unknown peer");
            byte[] nonce = crypto.open(first);
            if (nonce == null || nonce.length != 16) throw new IOException("TCP authentication");
            if (first.kind() == Wire.PING) {
                write(output, crypto.seal(Wire.PONG, nonce).encode());
                if (expected == null) write(output, crypto.seal(Wire.PING, challenge).encode());
                Wire.Frame proof = read(input); byte[] freshProof = crypto.open(proof);
                if (proof.kind() != Wire.PONG || freshProof == null || !Arrays.equals(challenge, freshProof)) throw new IOException("TCP fresh proof");
            } else {
                if (expected == null || first.kind() != Wire.PONG || !Arrays.equals(challenge, nonce)) throw new IOException("TCP authentication order");
                Wire.Frame proof = read(input); byte[] fresh = crypto.open(proof);
                if (proof.kind() != Wire.PING || fresh == null || fresh.length != 16) throw new IOException("TCP mutual proof");
                write(output, crypto.seal(Wire.PONG, fresh).encode());
            }
            // After authentication the read timeout rises to 5000 ms, which exceeds the 1-2 s ping
            // interval.
            socket.setSoTimeout(5000);
            // The initiator is the dialling side on both ends. When both peers dial at once, each
            // end compares the same ids and keeps the same connection.
            Connection connection = new Connection(remote, expected == null ? remote : self, socket, input, output);
            synchronized (this) {
                Connection old = connections.get(remote);
                // A live existing connection wins unless the new one has the smaller initiator id.
                if (closed.get() || (old != null && old.alive(System.nanoTime()) && old.initiator.compareTo(connection.initiator) <= 0)) return;
                connections.put(remote, connection); if (old != null) old.close();
                Statistics value = statistics.computeIfAbsent(remote, ignored -> new Statistics());
                value.established.increment(); value.lastFailure = "";
            }
            owned = true; timeout.cancel(false); handshakes.remove(socket);
            RuntimeCompat.start("everywhere-tcp-write", connection::writeLoop); RuntimeCompat.start("everywhere-tcp-read", connection::readLoop);
        } finally { timeout.cancel(false); handshakes.remove(socket); if (!owned) socket.close(); }
    }

    /**
     * One authenticated link to a peer. readLoop and writeLoop run on separate threads, and either
     * one ending closes the whole connection.
     */
    private final class Connection {
        final UUID peer; final UUID initiator; final Socket socket; final DataInputStream input; final DataOutputStream output;
        /**
         * The 32-frame queue is shared by send, tick's pings and readLoop's pongs. receive limits
         * frames taken from the socket.
         */
        final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(32); final RateLimit receive = new RateLimit(100.0, 128.0);
        volatile long pong = System.nanoTime(); volatile long lastPing; volatile byte[] nonce;
        Connection(UUID peer, UUID initiator, Socket socket, DataInputStream input, DataOutputStream output) {
            this.peer = peer; this.initiator = initiator; this.socket = socket; this.input = input; this.output = output;
        }
        /**
         * A connection counts as alive while its socket is open and a matching PONG arrived within
         * the last 4 s, measured from creation until the first PONG.
         */
        boolean alive(long now) { return !socket.isClosed() && now - pong < TimeUnit.SECONDS.toNanos(4); }
        void readLoop() {
            try {
                while (!closed.get() && !socket.isClosed()) {
                    Wire.Frame frame = read(input); PeerCrypto crypto = handler.crypto(peer);
                    // Any frame from another sender, over the receive budget, failing to open, or
                    // of an unknown kind ends the loop and closes the connection.
                    if (crypto == null || !frame.from().equals(peer) || !receive.take()) break;
                    byte[] plain = crypto.open(frame); if (plain == null) break;
                    if (frame.kind() == Wire.PING && plain.length == 16) {
                        if (!queue.offer(crypto.seal(Wire.PONG, plain).encode())) break;
                    } else if (frame.kind() == Wire.PONG && plain.length == 16) {
                        // Only a PONG echoing the current nonce refreshes liveness, and clearing
                        // the nonce lets tick return to the 1 s ping interval.
                        if (Arrays.equals(plain, nonce)) { pong = System.nanoTime(); nonce = null; }
                    } else if (frame.kind() == Wire.VOICE || frame.kind() == Wire.END) handler.received(frame, plain);
                    else break;
                }
            } catch (IOException | RuntimeException ignored) { } finally { close(); }
        }
        void writeLoop() {
            // The 1 s poll lets the loop notice the closed flag even when nothing is queued.
            try { while (!closed.get() && !socket.isClosed()) { byte[] frame = queue.poll(1, TimeUnit.SECONDS); if (frame != null) write(output, frame); } }
            catch (IOException | InterruptedException ignored) { } finally { close(); }
        }
        /**
         * The two-argument remove leaves a newer connection for the same peer in the map when an
         * older, replaced one closes.
         */
        void close() { connections.remove(peer, this); closeSocket(socket); queue.clear(); }
    }

    /**
     * Frames carry a 2-byte unsigned length prefix. Lengths below 47 or above Wire.MAX_FRAME are
     * rejected before any body is read.
     */
    private static Wire.Frame read(DataInputStream input) throws IOException {
        int length = input.readUnsignedShort();
        if (length < 47 || length > Wire.MAX_FRAME) throw new IOException("TCP frame size");
        // readNBytes returns fewer bytes only at end of stream, which is reported as EOF.
        byte[] wire = input.readNBytes(length); if (wire.length != length) throw new EOFException();
        try { return Wire.decode(wire); } catch (IllegalArgumentException e) { throw new IOException("TCP frame", e); }
    }

    private static void write(DataOutputStream output, byte[] wire) throws IOException {
        output.writeShort(wire.length); output.write(wire); output.flush();
    }

    private static void closeSocket(Socket socket) {
        if (socket != null) try { socket.close(); } catch (IOException ignored) {}
    }

    /**
     * compareAndSet makes close run once. Closing the server makes the pending accept throw, and
     * the accept loop then sees the flag and exits.
     */
    @Override public void close() {
        if (!closed.compareAndSet(false, true)) return;
        try { server.close(); } catch (IOException ignored) {}
        handshakes.forEach(TcpTransport::closeSocket);
        connections.values().forEach(Connection::close); opened.forEach(TcpTransport::closeSocket); opened.clear(); deadlines.shutdownNow();
    }
}
