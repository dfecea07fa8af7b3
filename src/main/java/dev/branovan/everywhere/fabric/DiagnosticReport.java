/*
 * Builds a JSON diagnostic report from connection state and writes it to diagnostic-report.json,
 * replacing any earlier copy. render produces the base document: free-form strings are reduced to
 * fixed allowlists or a strict version pattern, and counters are clamped at zero. renderDetailed
 * parses that base back into a JsonObject and adds account, option and trace data. It can also
 * nest a trimmed render of the last connection's Snapshot. write gathers version strings from the
 * mod list and runtime, captures a fresh Snapshot when a client is present, and hands everything
 * to renderDetailed.
 */
package dev.branovan.everywhere.fabric;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.branovan.everywhere.core.ConnectionTrace;
import dev.branovan.everywhere.core.VoiceClient;
import dev.branovan.everywhere.core.Wire;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.ModList;

final class DiagnosticReport {
    /**
     * A state, reason, route or TCP state outside these sets is replaced by a fixed fallback
     * instead of being passed through.
     */
    private static final Set<String> STATES = Set.of("WAITING", "CHECKING", "FINDING", "CONNECTING", "CONNECTED",
            "MOVING", "RETRYING", "NATIVE", "DISABLED", "DISCONNECTED");
    private static final Set<String> REASONS = Set.of("connection", "directory", "setup", "audio", "identity",
            "capacity", "verification");
    private static final Set<String> ROUTES = Set.of("LAN", "direct-UDP", "direct-TCP", "VPS-UDP", "VPS-WSS");
    private static final Set<String> TCP = Set.of("disabled", "not-negotiated", "listener-unavailable", "ready",
            "connecting", "no-candidates", "waiting", "timeout", "no-route", "handshake-failed", "connect-failed",
            "socket-unavailable");

    /**
     * Point-in-time copy of a client's connection figures, so a previous connection can later be
     * rendered as lastConnection; admitted means the client had a session ID.
     */
    record Snapshot(int attempt, String capturedUtc, boolean ready, boolean admitted, boolean verified,
                    String control, VoiceClient.NetworkStats packets, VoiceClient.ConnectionDiagnostics network,
                    List<VoiceClient.PeerDiagnostics> peers) {
        static Snapshot capture(VoiceClient client, int attempt) {
            return new Snapshot(attempt, Instant.now().toString(), client.isReady(), client.sessionId() != null,
                    client.diagnostics().verified(), client.controlTransport(), client.networkStats(),
                    client.connectionDiagnostics(), List.copyOf(client.peerDiagnostics()));
        }
    }

    private DiagnosticReport() {
    }

    static void write(Path folder, String state, String reason, int attempt, long restarts, long retained,
            VoiceClient client, Snapshot last, ConnectionTrace trace, boolean verificationAllowed, boolean direct,
            boolean udp, long logDropped, boolean logFailed) throws Exception {
        final Map<String, String> versions = new LinkedHashMap<>();
        // A mod that is not loaded is reported as unknown.
        for (final var id : List.of("plasmo_everywhere", "minecraft", "neoforge", "plasmovoice")) {
            versions.put(id, ModList.get().getModContainerById(id)
                    .map(container -> container.getModInfo().getVersion().toString()).orElse("unknown"));
        }
        // Only the Java feature release is kept, for example 21 for any 21.x runtime.
        versions.put("java", Integer.toString(Runtime.version().feature()));
        // The OS name is matched by substring in order: "Windows 11" gives windows, "Mac OS X"
        // gives macos, "Linux" gives linux, and anything else gives other.
        final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        versions.put("platform", os.contains("win") ? "windows"
                : os.contains("mac") ? "macos" : os.contains("linux") ? "linux" : "other");
        // The current snapshot takes the trace's attempt count. With no client, the report has no
        // packet or network sections and an empty peer list.
        final var text = renderDetailed(versions, state, reason, attempt, restarts, retained,
                client == null ? null : Snapshot.capture(client, trace.attempts()), last, trace,
                verificationAllowed, direct, udp, logDropped, logFailed);
        Files.createDirectories(folder);
        // CREATE with TRUNCATE_EXISTING overwrites any previous report completely.
        Files.writeString(folder.resolve("diagnostic-report.json"), text,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    static String render(Map<String, String> versions, String state, String reason, int attempt, long restarts,
                         long retained, VoiceClient.NetworkStats packets, VoiceClient.ConnectionDiagnostics network,
                         List<VoiceClient.PeerDiagnostics> peers, boolean ready, boolean verified, String control) {
        final Map<String, Object> report = new LinkedHashMap<>();
        report.put("schema", 2);
        report.put("createdUtc", Instant.now().toString());
        final Map<String, String> knownVersions = new LinkedHashMap<>();
        for (final var key : List.of("plasmo_everywhere", "minecraft", "neoforge", "plasmovoice",
                "java", "platform")) {
            // Exactly these six keys are emitted, in this order, and missing keys become unknown.
            // A value must be 1 to 80 letters, digits, underscores, dots, pluses or hyphens, so
            // "1.21.1" is kept while "1.21 beta" becomes unknown.
            final var value = versions.getOrDefault(key, "unknown");
            knownVersions.put(key, value.matches("[A-Za-z0-9_.+\\-]{1,80}") ? value : "unknown");
        }
        report.put("versions", knownVersions);
        // An unrecognised state falls back to WAITING, and an unrecognised reason falls back to
        // connection.
        report.put("state", STATES.contains(state) ? state : "WAITING");
        report.put("retryReason", REASONS.contains(reason) ? reason : "connection");
        // Negative counters are clamped, so an attempt of -1 is reported as 0.
        report.put("retryAttempt", Math.max(0, attempt));
        report.put("sessionsStarted", Math.max(0L, restarts));
        report.put("worldsRetained", Math.max(0L, retained));
        report.put("ready", ready);
        report.put("accountVerified", verified);
        report.put("controlTransport", Set.of("normal", "TLS-record-split", "unavailable").contains(control)
                ? control : "unknown");
        // The packet and network sections appear only when their inputs are present.
        if (packets != null) {
            report.put("paths", Map.of("udp", packets.udpDirect(), "lan", packets.lanDirect(),
                    "tcp", packets.tcpDirect()));
            report.put("outgoingVoicePackets", Map.of("directUdp", packets.directUdpVoicePackets(),
                    "directTcp", packets.directTcpVoicePackets(),
                    "relay", packets.relayedVoicePackets()));
        }
        if (network != null) {
            final Map<String, Object> details = new LinkedHashMap<>();
            details.put("automaticTransports", network.automaticTransports());
            details.put("publicIpv4Candidates", network.publicIPv4());
            details.put("publicIpv6Candidates", network.publicIPv6());
            details.put("stunMappings", network.stunMappings());
            details.put("mappingVaries", network.mappingVaries());
            // The listener state is checked against its own, smaller allowlist.
            details.put("tcpListener", safe(network.tcpListener(),
                    Set.of("disabled", "not-negotiated", "unavailable", "ready")));
            details.put("gateways", network.gateways());
            details.put("udpMappings", network.udpMappings());
            details.put("tcpMappings", network.tcpMappings());
            details.put("mappingFailures", network.mappingFailures());
            report.put("network", details);
        }
        final List<Map<String, Object>> paths = new ArrayList<>();
        // Only the first 24 peers are listed, and each entry holds path statistics but no peer
        // identifier.
        for (final var peer : peers.stream().limit(24).toList()) {
            final Map<String, Object> path = new LinkedHashMap<>();
            path.put("route", ROUTES.contains(peer.route()) ? peer.route() : "unknown");
            path.put("udpCandidates", peer.candidates());
            path.put("confirmed", peer.confirmed());
            path.put("checks", peer.checks());
            path.put("replies", peer.replies());
            path.put("expiredChecks", peer.expiredChecks());
            path.put("udpRttMs", peer.udpRttMillis());
            path.put("tcpCandidates", peer.tcpCandidates());
            path.put("tcpAttempts", peer.tcpAttempts());
            path.put("tcpFailures", peer.tcpFailures());
            path.put("tcpState", TCP.contains(peer.tcpState()) ? peer.tcpState() : "unknown");
            paths.add(path);
        }
        report.put("anonymousPeerPaths", paths);
        return Wire.GSON.toJson(report) + System.lineSeparator();
    }

    static String renderDetailed(Map<String, String> versions, String state, String reason, int attempt, long restarts,
                                 long retained, Snapshot current, Snapshot last, ConnectionTrace trace,
                                 boolean verificationAllowed, boolean direct, boolean udp,
                                 long logDropped, boolean logFailed) {
        // Reuses render for the shared sections and then edits the parsed tree, so the base and
        // detailed reports keep one shape. With no current snapshot, control is given as
        // unavailable and ready and verified as false.
        final var report = Wire.GSON.fromJson(render(versions, state, reason, attempt, restarts, retained,
                current == null ? null : current.packets, current == null ? null : current.network,
                current == null ? List.of() : current.peers, current != null && current.ready,
                current != null && current.verified, current == null ? "unavailable" : current.control),
                JsonObject.class);
        // With no snapshot this is not-connected; with no session ID it is pending; otherwise the
        // verified flag picks verified or unverified.
        report.addProperty("accountVerification", current == null ? "not-connected"
                : current.admitted ? current.verified ? "verified" : "unverified" : "pending");
        report.addProperty("accountMode", verificationAllowed
                ? "automatic-verification" : "unverified-fallback");
        report.add("options", Wire.GSON.toJsonTree(Map.of("direct", direct, "udp", udp)));
        report.addProperty("connectionAttempts", trace.attempts());
        report.addProperty("traceEventsDropped", trace.dropped());
        report.addProperty("logEventsDropped", Math.max(0L, logDropped));
        report.addProperty("logWriteFailed", logFailed);
        report.add("timeline", Wire.GSON.toJsonTree(trace.snapshot()));
        if (last != null) {
            // The last connection is rendered with placeholder header values, and those header
            // keys are then removed. What remains is its connection data plus its own attempt and
            // capture time.
            final var previous = Wire.GSON.fromJson(render(Map.of(), "DISCONNECTED", "connection", 0, 0, 0,
                    last.packets, last.network, last.peers, last.ready, last.verified, last.control),
                    JsonObject.class);
            for (final var header : List.of("schema", "versions", "state", "retryReason",
                    "retryAttempt", "sessionsStarted", "worldsRetained", "createdUtc")) {
                previous.remove(header);
            }
            previous.addProperty("accountVerification",
                    last.admitted ? last.verified ? "verified" : "unverified" : "pending");
            previous.addProperty("attempt", last.attempt);
            previous.addProperty("capturedUtc", last.capturedUtc);
            report.add("lastConnection", previous);
        }
        // The final tree is pretty-printed by a new Gson instance, whatever formatting Wire.GSON
        // applied to render's output.
        return new GsonBuilder().setPrettyPrinting().create().toJson(report) + System.lineSeparator();
    }

    private static String safe(String value, Set<String> allowed) {
        return allowed.contains(value) ? value : "unknown";
    }
}
