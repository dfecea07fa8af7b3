/*
 * Keeps a bounded log of connection events in which each event holds only enum-name labels,
 * clamped numbers and a coarse error category, never exception text. Callers call startAttempt to
 * open an attempt and then record or recordForAttempt. Each event is appended under the object
 * lock to a ring of CAPACITY entries, evicting and counting the oldest when full, and is then
 * passed to the sink outside the lock. snapshot copies the ring for reporting, while category and
 * httpStatus walk an exception's cause chain to classify it.
 */
package dev.branovan.everywhere.core;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpTimeoutException;
import java.net.http.WebSocketHandshakeException;
import java.nio.channels.UnresolvedAddressException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/** Small aggregate connection trace. Events never contain IP addresses, nodes, ports, or URIs. */
public final class ConnectionTrace {
    /**
     * Ring size: storing event 257 evicts event 1 and increments dropped.
     */
    public static final int CAPACITY = 256;

    /**
     * Names must match exactly; label maps any other string, and a null enum argument, to UNKNOWN.
     */
    public enum Stage {
        UNKNOWN,
        SESSION,
        IDENTITY,
        ACCOUNT,
        RETRY,
        LIFECYCLE,
        AUDIO,
        REPORT,
        AUTH_ENVIRONMENT,
        CONFIG,
        GAME_CONNECTION,
        NATIVE_VOICE,
        DIRECTORY,
        NODE_SELECTION,
        NODE_PROBE,
        DIRECTORY_1,
        DIRECTORY_2,
        DIRECTORY_3,
        DIRECTORY_4,
        DIRECTORY_1_HTTP,
        DIRECTORY_2_HTTP,
        DIRECTORY_3_HTTP,
        DIRECTORY_4_HTTP,
        DIRECTORY_1_TLS,
        DIRECTORY_2_TLS,
        DIRECTORY_3_TLS,
        DIRECTORY_4_TLS,
        CONTROL_TLS,
        CONTROL_CONNECT,
        CONTROL_OPEN,
        CHALLENGE,
        AUTHENTICATION,
        JOIN_SENT,
        WELCOME,
        CONTROL_CLOSE,
        CONTROL_ERROR,
        UDP_START,
        UDP_BOUND,
        TRANSPORTS,
        TCP_LISTENER,
        TCP_SHARED_PORT,
        LAN_DISCOVERY,
        ROUTER_MAPPING,
        TCP_DISCOVERY,
        DISCOVERY,
        NETWORK_ERROR,
        UDP_READ,
        UDP_SEND,
        NETWORK_TICK,
        SESSION_CLOSED,
        READY
    }

    /**
     * Same exact-name rule as Stage, with UNKNOWN as the fallback.
     */
    public enum Result {
        UNKNOWN,
        START,
        SUCCESS,
        FAILED,
        SKIPPED,
        UNVERIFIED,
        VERIFIED,
        FALLBACK,
        CANCELLED,
        CLOSED,
        READY,
        RETAINED,
        OFFICIAL,
        ALTERNATE,
        RECOVERY_START,
        RECOVERED,
        TIMEOUT,
        REJECTED,
        PENDING,
        SENT,
        RECEIVED,
        ENABLED,
        DISABLED,
        UNAVAILABLE,
        CONNECTION_LIMIT,
        INVALID_MESSAGE,
        SESSION_EXISTS,
        CAPACITY_REACHED,
        VERIFIED_RESERVED,
        VERIFIED_RECLAIMED,
        ACCOUNT_REJECTED,
        JOIN_TIMEOUT,
        SLOW_CONNECTION,
        SESSION_REPLACED,
        HEARTBEAT_TIMEOUT,
        REFRESH,
        OTHER
    }

    /**
     * stage and result hold enum names and error holds a category from category(), so no raw
     * message or address reaches the sink.
     */
    public record Event(
            long elapsedMillis,
            int attempt,
            String stage,
            String result,
            long durationMillis,
            String error,
            int code) {}

    /**
     * Base for elapsedMillis; nanoTime is monotonic, so wall-clock changes do not affect it.
     */
    private final long started = System.nanoTime();
    private final ArrayDeque<Event> events = new ArrayDeque<>(CAPACITY);
    /**
     * Receives every stored event; anything it throws is swallowed.
     */
    private final Consumer<Event> sink;
    /**
     * Saturates at Integer.MAX_VALUE instead of wrapping negative.
     */
    private int attempts;
    /**
     * Events evicted from the full ring, saturating at Long.MAX_VALUE.
     */
    private long dropped;

    /**
     * No-op sink, so events are kept only in the ring.
     */
    public ConnectionTrace() {
        this(event -> {});
    }

    public ConnectionTrace(Consumer<Event> sink) {
        this.sink = Objects.requireNonNull(sink);
    }

    /**
     * Returns the new 1-based attempt number; record() tags later events with it until the next
     * call.
     */
    public synchronized int startAttempt() {
        if (attempts < Integer.MAX_VALUE) attempts++;
        return attempts;
    }

    /**
     * A string label that is null, longer than 32 characters or not an exact constant name becomes
     * UNKNOWN.
     */
    public void record(String stage, String result, long durationMillis, Throwable error, int code) {
        record(label(Stage.class, stage), label(Result.class, result), durationMillis, error, code);
    }

    /**
     * Uses the current attempt count, which is 0 before any startAttempt.
     */
    public void record(Stage stage, Result result, long durationMillis, Throwable error, int code) {
        recordForAttempt(attempts(), stage, result, durationMillis, error, code);
    }

    /** Records an event for the given attempt, clamped to the attempts started so far. */
    public void recordForAttempt(int attempt, String stage, String result, long durationMillis, Throwable error, int code) {
        recordForAttempt(attempt, label(Stage.class, stage), label(Result.class, result), durationMillis, error, code);
    }

    /** Records an event for the given attempt, clamped to the attempts started so far. */
    public void recordForAttempt(int attempt, Stage stage, Result result, long durationMillis, Throwable error, int code) {
        // The event is built and stored under the lock but delivered after it, so a slow or
        // re-entrant sink never runs while holding the trace lock.
        Event event;
        synchronized (this) {
            // Clamps the inputs: after two startAttempt calls an attempt of 5 is stored as 2; a
            // duration of -50 becomes -1 and anything over 7 days becomes 604800000; a code of
            // 70000 becomes -1.
            event = new Event(
                    Math.max(0L, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)),
                    Math.max(0, Math.min(attempts, attempt)),
                    (stage == null ? Stage.UNKNOWN : stage).name(),
                    (result == null ? Result.UNKNOWN : result).name(),
                    Math.max(-1L, Math.min(TimeUnit.DAYS.toMillis(7), durationMillis)),
                    category(error),
                    code >= -1 && code <= 65535 ? code : -1);
            if (events.size() == CAPACITY) {
                events.removeFirst();
                if (dropped < Long.MAX_VALUE) dropped++;
            }
            events.addLast(event);
        }
        try {
            sink.accept(event);
        } catch (Throwable ignored) {
            // Tracing is diagnostic only and must not affect connection progress.
        }
    }

    /**
     * An immutable copy taken under the lock, oldest first; later records do not change it.
     */
    public synchronized List<Event> snapshot() {
        return List.copyOf(events);
    }

    public synchronized long dropped() {
        return dropped;
    }

    public synchronized int attempts() {
        return attempts;
    }

    /**
     * Every enum passed here declares UNKNOWN, so the fallback lookup cannot throw.
     */
    private static <T extends Enum<T>> T label(Class<T> type, String value) {
        if (value != null && value.length() <= 32) try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException ignored) {}
        return Enum.valueOf(type, "UNKNOWN");
    }

    /**
     * Walks at most 8 links of the cause chain and uses an identity set to stop at a repeated
     * link, so a cyclic chain ends. The first link with a specific type returns at once. SSL, IO,
     * IllegalArgument and Security types only set a fallback that is returned if nothing specific
     * turns up. A null error gives an empty string.
     */
    static String category(Throwable error) {
        if (error == null) return "";
        String fallback = "UNEXPECTED";
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int depth = 0; error != null && depth < 8 && seen.add(error); depth++) {
            // Matched by exact class name, so subclasses fall through to the checks below and
            // these classes need not be loadable here.
            String authentication = switch (error.getClass().getName()) {
                case "com.mojang.authlib.exceptions.InvalidCredentialsException",
                     "com.mojang.authlib.exceptions.UserMigratedException" -> "INVALID_CREDENTIALS";
                case "com.mojang.authlib.exceptions.AuthenticationUnavailableException" -> "AUTH_UNAVAILABLE";
                case "com.mojang.authlib.exceptions.AuthenticationException" -> "AUTHENTICATION";
                case "com.mojang.authlib.minecraft.client.MinecraftClientHttpException",
                     "com.mojang.authlib.minecraft.client.MinecraftClientException" -> "AUTH_HTTP";
                default -> "";
            };
            if (!authentication.isEmpty()) return authentication;
            if (error instanceof CertificateException
                    || error instanceof CertPathValidatorException
                    || error instanceof SSLPeerUnverifiedException) return "TLS_CERTIFICATE";
            if (error instanceof UnknownHostException
                    || error instanceof UnresolvedAddressException) return "DNS";
            if (error instanceof BindException) return "BIND";
            // HttpConnectTimeoutException extends HttpTimeoutException, so it must be tested
            // before the TIMEOUT branch or it would be reported as TIMEOUT.
            if (error instanceof HttpConnectTimeoutException) return "CONNECT_TIMEOUT";
            if (error instanceof HttpTimeoutException
                    || error instanceof SocketTimeoutException
                    || error instanceof TimeoutException) return "TIMEOUT";
            if (error instanceof ConnectException) return "CONNECT";
            if (error instanceof NoRouteToHostException) return "NO_ROUTE";
            if (error instanceof WebSocketHandshakeException) return "HTTP_UPGRADE";
            if (error instanceof CancellationException) return "CANCELLED";
            if (error instanceof InterruptedException) return "INTERRUPTED";
            // TLS is never overwritten, and IO overrides INVALID_DATA and SECURITY. For example,
            // an IOException caused by an SSLException ends as TLS, and an
            // IllegalArgumentException caused by an IOException ends as IO.
            if (error instanceof SSLException) fallback = "TLS";
            else if (error instanceof IOException && !fallback.equals("TLS")) fallback = "IO";
            else if (error instanceof IllegalArgumentException && fallback.equals("UNEXPECTED")) fallback = "INVALID_DATA";
            else if (error instanceof SecurityException && fallback.equals("UNEXPECTED")) fallback = "SECURITY";
            // getCause may be overridden and throw; if it does, the walk ends with the fallback
            // found so far.
            try {
                error = error.getCause();
            } catch (Throwable ignored) {
                break;
            }
        }
        return fallback;
    }

    /**
     * Uses the same bounded, cycle-stopping walk and returns the status of the first
     * WebSocketHandshakeException found, or -1 when there is none or the status lies outside
     * 100–599.
     */
    static int httpStatus(Throwable error) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int depth = 0; error != null && depth < 8 && seen.add(error); depth++) {
            if (error instanceof WebSocketHandshakeException upgrade) {
                int code = upgrade.getResponse().statusCode();
                return code >= 100 && code <= 599 ? code : -1;
            }
            try {
                error = error.getCause();
            } catch (Throwable ignored) {
                break;
            }
        }
        return -1;
    }
}
