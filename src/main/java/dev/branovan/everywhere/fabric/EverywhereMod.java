/*
 * Runs an external voice session beside the Plasmo Voice client addon while the player is on a
 * multiplayer server, and stands aside once native voice is reported. The client tick drives a
 * state machine: it captures a session scope from the server address, then finds a route and
 * builds a VoiceClient on a single worker thread. On the client's ready callback it creates a
 * PlasmoBridge, and each tick it sends the nearby player set to the transport and feeds queued
 * incoming audio to the bridge. The generation counter rises on every connect and shutdown, so
 * callbacks from older attempts recognise themselves as stale and return. The audioEpoch counter
 * does the same for world changes. Chat commands, a key binding and a pause-menu button expose
 * status, settings, diagnostics and reports.
 */
package dev.branovan.everywhere.fabric;

import com.mojang.blaze3d.platform.InputConstants;

import dev.branovan.everywhere.core.BuildVersion;
import dev.branovan.everywhere.core.ConnectionTrace;
import dev.branovan.everywhere.core.NetworkDirectory;
import dev.branovan.everywhere.core.NetworkDirectory.Warmup;
import dev.branovan.everywhere.core.NodeSelection;
import dev.branovan.everywhere.core.VoiceClient;
import dev.branovan.everywhere.core.VoiceClient.Authenticator;
import dev.branovan.everywhere.core.VoiceClient.ConnectionDiagnostics;
import dev.branovan.everywhere.core.VoiceClient.Identity;
import dev.branovan.everywhere.core.VoiceClient.Listener;
import dev.branovan.everywhere.core.VoiceClient.NetworkStats;
import dev.branovan.everywhere.core.VoiceClient.PeerDiagnostics;
import dev.branovan.everywhere.core.VoiceClient.PeerInfo;
import dev.branovan.everywhere.core.VoiceClient.Resumption;
import dev.branovan.everywhere.core.WorldPresence;
import dev.branovan.everywhere.fabric.mixin.WorldSeedAccessor;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.plo.voice.api.addon.AddonLoaderScope;
import su.plo.voice.api.addon.ClientAddonsLoader;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.client.connection.ServerConnection;

/**
 * Registered both as a client-only Plasmo Voice addon and as a client-only NeoForge mod under the
 * same id. The constructor hands the instance to the addon loader so the addon annotation takes
 * effect.
 */
@Addon(id = "plasmo_everywhere", name = "Plasmo Everywhere", version = BuildVersion.VERSION, authors = {}, scope = AddonLoaderScope.CLIENT)
@Mod(value = "plasmo_everywhere", dist = Dist.CLIENT)
public final class EverywhereMod {
    public static final Logger LOG = LoggerFactory.getLogger("PlasmoEverywhere");
    // Set by the constructor. The static hooks read it and do nothing while it is still null.
    private static EverywhereMod instance;

    private EverywhereConfig config;
    private DiagnosticLog diagnosticLog;
    private ConnectionTrace trace;
    // Captured from the transport being torn down in shutdown, so saveReport can still describe
    // the last session after the client is gone.
    private DiagnosticReport.Snapshot lastConnection;

    // User-facing phase of the session. statusComponent builds the key "status.<lowercase name>"
    // from the constant, so each constant needs a matching translation key.
    enum State {
        WAITING,
        CHECKING,
        FINDING,
        CONNECTING,
        CONNECTED,
        MOVING,
        RETRYING,
        NATIVE,
        DISABLED,
        DISCONNECTED
    }
    // Decides whether the authenticator attempts account verification. It is reset on every login
    // and consulted when a close reason is checked for a verification rejection.
    private final VerificationPolicy verificationPolicy = new VerificationPolicy();

    // Volatile because sendAudio, worker tasks and listener callbacks read it off the client
    // thread. It is non-null only from a claimed preparation until the next shutdown.
    private volatile VoiceClient transport;
    // Carried from the old client by shutdown(true) and passed to the next VoiceClient.
    // shutdown(false) and a verification rejection clear it.
    private Resumption resumption;

    // Started only after the first successful ready callback when directories are configured.
    // shutdown retires it on the worker.
    private Warmup directoryWarmup;

    // The in-flight route lookup and client build. The completion handler compares its own object
    // with this field to tell whether it has been superseded.
    private ConnectionPreparation<PreparedTransport> preparation;

    // Written by the thread factory so retire can tell whether it is already running on the worker
    // and should close inline instead of queueing.
    private volatile Thread connectionThread;

    // With one core and one maximum thread, all connection work runs in submission order on a
    // single daemon thread that never keeps the JVM alive. At most 8 tasks may wait; AbortPolicy
    // makes execute throw RejectedExecutionException when a ninth arrives.
    private final ThreadPoolExecutor connectionWorker =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8), task -> {
                Thread thread = new Thread(task, "everywhere-connect");
                thread.setDaemon(true);
                connectionThread = thread;
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    // Created on the ready callback and closed in shutdown. Volatile because fallbackConnection
    // hands it to the voice addon from whatever thread asks.
    private volatile PlasmoBridge bridge;
    // The level last seen by tick, compared by identity to detect a world switch.
    private ClientLevel world;
    // Captured when connect starts. Its retains(current) check decides whether a new world or
    // scope can keep the running session.
    private SessionScope scope;
    // Once set, tick returns early every time until the next login clears it.
    private volatile boolean nativeVoice;
    // Gates audio in both directions. It goes false on any world change or shutdown and becomes
    // true only when tick resumes with a fresh nearby set.
    private volatile boolean worldAudioAllowed;
    // True while a preparation is in flight, which stops tick from starting a second connect.
    private boolean resolving;
    // The settings command only sets this flag; the next tick opens the screen.
    private boolean settingsRequested;

    private int ticks;
    // Retry attempt count, capped at 6 by retry, that RetryDelay turns into a wait.
    private int attempt;
    // Countdown that tick spends before doing any connection work.
    private int waitTicks;
    private int nextDiagnosticsTick;
    // After a retained world change, audio resumes only once ticks reaches this value, one tick
    // later.
    private int resumeWorldTick;
    private long retainedWorldChanges;
    private long sessionRestarts;
    private volatile long generation;
    private volatile long audioEpoch;
    private State state = State.WAITING;
    // Suffix of the "error.<cause>" translation key shown while retrying.
    private String retryCause = "connection";

    private KeyMapping settingsKey;
    // Immutable snapshot of nearby player UUIDs to distance in blocks, replaced whole each tick.
    // Volatile because sendAudio reads it on the caller's thread.
    private volatile Map<UUID, Double> distances = Map.of();
    private Collection<PeerInfo> peers = List.of();
    // Last logged count of direct peers, used so a log line is written only when the count
    // changes.
    private int directConnections;
    private final AudioSessionGate audioSessions = new AudioSessionGate();
    // Incoming audio stamped with the generation and audioEpoch current at arrival, so the tick
    // drain can discard packets from an older session or world.
    private record Received(long generation, long audioEpoch, PeerInfo peer, long seq, int distance, byte[] opus, boolean end) {
    }

    // Filled by the transport's audio callback and drained by tick. When it is full, the oldest
    // packet is dropped to make room.
    private final ArrayBlockingQueue<Received> received = new ArrayBlockingQueue<>(256);

    // Wraps the built client as an AutoCloseable so it can go through retire like any other
    // resource. Closing it closes the client.
    private record PreparedTransport(VoiceClient client) implements AutoCloseable {
        @Override
        public void close() {
            client.close();
        }
    }

    // Marks failures from the directory lookup so retry reports the cause "directory" instead of
    // "setup".
    private static final class DirectoryFailure extends Exception {
        DirectoryFailure(Exception cause) {
            super(cause);
        }
    }

    // Loads config, opens the diagnostic log under the game directory and wires every event
    // listener. The listeners call into tick and the lifecycle methods below.
    public EverywhereMod(IEventBus modBus) {
        instance = this;
        config = EverywhereConfig.load();
        diagnosticLog = new DiagnosticLog(FMLPaths.GAMEDIR.get().resolve("logs/plasmo-everywhere"));
        // Every trace event goes to the diagnostic log. Only control closes and FAILED or FALLBACK
        // results are also logged at info level.
        trace = new ConnectionTrace(event -> {
            diagnosticLog.append(event);
            if (event.stage().equals("CONTROL_CLOSE")
                    || Set.of("FAILED", "FALLBACK").contains(event.result())) {
                LOG.info("Connection attempt {}: {} {} ({} ms, {}, code={})", event.attempt(), event.stage(),
                        event.result(), event.durationMillis(), event.error(), event.code());
            }
        });
        trace.record("LIFECYCLE", "START", 0, null, 0);
        // Hands this instance to the voice addon loader, which is what makes the addon annotation
        // effective.
        ClientAddonsLoader.INSTANCE.load(this);
        var bus = NeoForge.EVENT_BUS;
        // The settings key has no default binding; the player must assign one.
        modBus.addListener((RegisterKeyMappingsEvent event) -> {
            settingsKey = new KeyMapping("key.plasmo_everywhere.settings", InputConstants.UNKNOWN.getValue(),
                    KeyMapping.Category.MULTIPLAYER);
            event.register(settingsKey);
        });
        bus.addListener((ScreenEvent.Init.Post event) -> {
            Screen screen = event.getScreen();
            // Adds the button only to pause screens that actually show the pause menu.
            if (screen instanceof PauseScreen pause && pause.showsPauseMenu()) {
                addPauseButton(event);
            }
        });
        // On joining a server, any leftover session is torn down and verification is reset. The
        // first connect waits 100 ticks, about five seconds at 20 ticks per second.
        bus.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> {
            var mc = Minecraft.getInstance();
            shutdown(false);
            verificationPolicy.reset();
            trace.record("LIFECYCLE", "START", 0, null, 0);
            nativeVoice = false;
            world = mc.level;
            waitTicks = 100;
            attempt = 0;
            state = State.CHECKING;
        });
        // Leaving a server drops the session, forgets the world and shows DISCONNECTED.
        bus.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            shutdown(false);
            trace.record("LIFECYCLE", "CLOSED", 0, null, 0);
            nativeVoice = false;
            world = null;
            state = State.DISCONNECTED;
        });
        // shutdown() queues retire tasks before the executor's own shutdown, and
        // ThreadPoolExecutor.shutdown still runs queued tasks. The log is closed last, so the
        // final trace records are written.
        bus.addListener((GameShuttingDownEvent event) -> {
            shutdown();
            connectionWorker.shutdown();
            trace.record("LIFECYCLE", "CLOSED", 0, null, 0);
            diagnosticLog.close();
        });
        bus.addListener((ClientTickEvent.Post event) -> tick(Minecraft.getInstance()));
        // Bare /everywhere prints the status and route summary. Each subcommand returns 1 as its
        // success count.
        bus.addListener((RegisterClientCommandsEvent event) -> event.getDispatcher().register(Commands.literal("everywhere")
                .executes(ctx -> {
                    message(summary());
                    return 1;
                })
                .then(Commands.literal("settings").executes(ctx -> {
                    settingsRequested = true;
                    return 1;
                }))
                .then(Commands.literal("debug").executes(ctx -> {
                    diagnostics(true);
                    return 1;
                }))
                .then(Commands.literal("report").executes(ctx -> {
                    message(saveReport());
                    return 1;
                }))
                .then(Commands.literal("reconnect").executes(ctx -> {
                    reconnect();
                    message(statusComponent());
                    return 1;
                }))
                .then(Commands.literal("off").executes(ctx -> {
                    setEnabled(false);
                    message(statusComponent());
                    return 1;
                }))
                .then(Commands.literal("on").executes(ctx -> {
                    setEnabled(true);
                    message(statusComponent());
                    return 1;
                }))));
        LOG.info("Plasmo Everywhere {} initialized for NeoForge 26.3", BuildVersion.VERSION);
    }

    // Returns null before construction or whenever no bridge is active.
    public static ServerConnection fallbackConnection() {
        return instance == null ? null : instance.bridge;
    }

    // Called when native voice is present. It fully shuts down and parks in NATIVE; tick then does
    // nothing until the next login.
    public static void nativeDetected() {
        var mod = instance;
        if (mod == null) {
            return;
        }
        mod.nativeVoice = true;
        mod.shutdown();
        mod.state = State.NATIVE;
    }

    // Runs before the client switches level, so no old-world audio plays in the new world. Keeping
    // or restarting the session is left to tick. MOVING is shown only when a transport exists.
    public static void levelChanging(ClientLevel next) {
        var mod = instance;
        if (mod == null || mod.world == next) {
            return;
        }
        mod.suspendWorldAudio();
        if (!mod.nativeVoice && mod.transport != null) {
            mod.state = State.MOVING;
        }
    }

    // Raising audioEpoch invalidates every queued packet and every in-flight audio callback
    // stamped earlier. Bridge reset errors are only logged, so peers and counters are still
    // cleared.
    private void suspendWorldAudio() {
        worldAudioAllowed = false;
        audioEpoch++;
        distances = Map.of();
        audioSessions.clear();
        received.clear();
        if (transport != null) {
            transport.nearby(Set.of());
        }
        try {
            if (bridge != null) {
                bridge.resetWorld();
            }
        } catch (RuntimeException error) {
            LOG.warn("Could not finish old-world voice cleanup", error);
        }
        peers = List.of();
        directConnections = 0;
    }

    // Runs once per client tick. It handles settings requests, stops when disabled or off a
    // server, handles world and scope changes, waits out waitTicks, starts a connection, and only
    // then does the per-tick voice work on a ready transport.
    private void tick(Minecraft mc) {
        ticks++;
        if (settingsRequested) {
            settingsRequested = false;
            openSettings(null);
        }
        // consumeClick reports one queued press per call, so the loop drains them all. It opens
        // the screen only when no other screen is up.
        while (settingsKey != null && settingsKey.consumeClick()) {
            if (mc.gui.screen() == null) {
                openSettings(null);
            }
        }
        // Leaving a server or lacking a player or level tears the session down. Resumption is kept
        // only while the mod is still enabled.
        if (!config.enabled || mc.player == null || mc.level == null || mc.getCurrentServer() == null) {
            if (transport != null || bridge != null || resolving) {
                shutdown(config.enabled);
            }
            if (!config.enabled) {
                state = State.DISABLED;
            }
            return;
        }
        if (nativeVoice) {
            return;
        }

        // A scope that cannot be captured drops any session and sets WAITING; the capture is tried
        // again on every tick.
        final SessionScope current;
        try {
            current = captureScope(mc);
        } catch (Exception invalid) {
            if (transport != null || resolving) {
                shutdown(false);
            }
            state = State.WAITING;
            return;
        }
        // A world change or lost scope always suspends audio. The session survives only if the
        // scope still retains the new state and a transport exists or is resolving. Any other case
        // restarts after 20 ticks. With scope null, for example, the restart branch always runs.
        boolean changingWorld = world != mc.level;
        if (changingWorld || scope != null && !scope.retains(current)) {
            suspendWorldAudio();
            world = mc.level;
            if (scope == null || !scope.retains(current) || transport == null && !resolving) {
                shutdown(false);
                attempt = 0;
                waitTicks = 20;
                state = State.MOVING;
            } else {
                retainedWorldChanges++;
                // Audio resumes on the next tick through the resuming branch below.
                resumeWorldTick = ticks + 1;
            }
            return;
        }
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        // connect is not re-entered while a preparation is still resolving.
        if (transport == null) {
            if (!resolving) {
                connect(mc, current);
            }
            return;
        }
        // Waits for the retained-world delay, a bridge and a ready transport before any audio
        // work.
        if (ticks < resumeWorldTick || bridge == null || !transport.isReady()) {
            return;
        }

        // Keeps other non-spectator players within 48 blocks, compared as a squared distance of
        // 2304. They are sorted nearest first and the nearest 24 are kept. A player at 50 blocks
        // is therefore dropped before the limit is applied.
        List<Player> local = new ArrayList<>(mc.level.players());
        local.removeIf(p -> p == mc.player || p.isSpectator() || p.distanceToSqr(mc.player) > 48.0 * 48.0);
        local.sort(Comparator.comparingDouble(p -> p.distanceToSqr(mc.player)));
        Map<UUID, Double> snapshot = new HashMap<>();
        local.stream().limit(24).forEach(p -> snapshot.put(p.getUUID(), Math.sqrt(p.distanceToSqr(mc.player))));
        // worldAudioAllowed is false only after a world change or a fresh ready, so this pass
        // rebuilds peer state.
        boolean resuming = !worldAudioAllowed;
        distances = Map.copyOf(snapshot);
        // Nearby players and presence go to the transport every 10 ticks, or at once when
        // resuming.
        if (resuming || ticks % 10 == 0) {
            transport.nearby(snapshot.keySet(), capturePresence(mc, snapshot.keySet()));
        }
        if (resuming) {
            peers = transport.peers();
            audioSessions.update(peers);
            bridge.updatePlayers(peers);
            worldAudioAllowed = true;
            state = State.CONNECTED;
        }

        // Only sessions whose player is in this tick's nearby set keep a bridge source.
        Set<UUID> audibleSessions = peers.stream()
                .filter(p -> snapshot.containsKey(p.player()))
                .map(PeerInfo::session)
                .collect(Collectors.toSet());
        bridge.retainSources(audibleSessions);
        // Handles at most 96 packets per tick so a backlog cannot stall the tick. Anything left
        // waits for the next tick.
        for (int n = 0; n < 96; n++) {
            Received r = received.poll();
            if (r == null) {
                break;
            }
            // Drops stale, unpermitted or out-of-range packets. A listener 30 blocks away is
            // skipped for a packet sent with distance 24, because 30 is greater than 24.
            if (r.generation != generation
                    || r.audioEpoch != audioEpoch
                    || !audioSessions.permits(r.peer)
                    || !audibleSessions.contains(r.peer.session())
                    || !snapshot.containsKey(r.peer.player())
                    || snapshot.get(r.peer.player()) > r.distance
                    || mc.level.getPlayerByUUID(r.peer.player()) == null) {
                continue;
            }
            // A failure on one packet is logged at debug level and does not stop the drain.
            try {
                bridge.audio(r.peer, r.seq, r.distance, r.opus, r.end);
            } catch (Exception e) {
                LOG.debug("Dropped unusable audio source", e);
            }
        }

        // Quiet diagnostics run every 1200 ticks, about a minute, while peers exist. The first run
        // comes 200 ticks after ready.
        if (ticks >= nextDiagnosticsTick && !peers.isEmpty()) {
            nextDiagnosticsTick = ticks + 1200;
            diagnostics(false);
        }
    }

    // Returns null when nobody is visible. Otherwise it records positions of the visible players
    // and the local player, plus a fingerprint built from the biome seed and dimension. Game time
    // is clamped to at least 0.
    private static WorldPresence.Snapshot capturePresence(Minecraft mc, Set<UUID> visible) {
        if (visible.isEmpty()) {
            return null;
        }
        String dimension = mc.level.dimension().toString();
        long seed = ((WorldSeedAccessor) mc.level.getBiomeManager()).everywhere$biomeSeed();
        Map<UUID, WorldPresence.Point> observations = new HashMap<>();
        for (AbstractClientPlayer player : mc.level.players()) {
            if (visible.contains(player.getUUID())) {
                observations.put(player.getUUID(), new WorldPresence.Point(player.getId(), player.getX(),
                        player.getY(), player.getZ()));
            }
        }
        LocalPlayer player = mc.player;
        return new WorldPresence.Snapshot(player.getUUID(), dimension, WorldPresence.fingerprint(seed, dimension),
                Math.max(0, mc.level.getGameTime()), new WorldPresence.Point(player.getId(), player.getX(),
                player.getY(), player.getZ()), observations);
    }

    // Needs a current server, level and player. The room is the hex SHA-256 of the lowercased
    // "host:port", so a host typed with different letter case maps to the same room. MessageDigest
    // and parsing errors propagate to the caller.
    private static SessionScope captureScope(Minecraft mc) throws Exception {
        ServerAddress address = ServerAddress.parseString(mc.getCurrentServer().ip);
        String canonical = address.getHost().toLowerCase(Locale.ROOT) + ':' + address.getPort();
        String room = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(canonical.getBytes(StandardCharsets.UTF_8)));
        return new SessionScope(mc.getConnection(), room, mc.level.dimension().toString(), mc.player.getUUID());
    }

    // Starts a new generation and records trace events. It then captures on the client thread all
    // the config and identity values the worker needs. The route lookup and client build go to the
    // worker, and the completion handler back on the client thread installs the transport. Every
    // failure path ends in retry with this epoch.
    private void connect(Minecraft mc, SessionScope current) {
        long epoch = ++generation;
        long started = System.nanoTime();
        scope = current;
        sessionRestarts++;
        int traceAttempt = trace.startAttempt();
        trace.recordForAttempt(traceAttempt, "SESSION", "START", 0, null, 0);
        // The config is recorded as a bitmask: direct adds 1 and udp adds 2, so both enabled gives
        // 3.
        trace.recordForAttempt(traceAttempt, "CONFIG", "ENABLED", 0, null, (config.direct ? 1 : 0) + (config.udp ? 2 : 0));
        try {
            // A name-based UUID of "everywhere/<room>", stable for the same server.
            UUID serverId = UUID.nameUUIDFromBytes(("everywhere/" + current.room()).getBytes(StandardCharsets.UTF_8));
            String name = mc.player.getGameProfile().name();
            User user = mc.getUser();
            Identity id = new Identity(current.player(), name, user.getProfileId(), user.getName(), current.room(),
                    current.dimension());
            List<URI> directories = config.directoryUris();
            // The configured relay is used as the route only when no directories are configured.
            URI fallback = directories.isEmpty() ? URI.create(config.relay) : null;
            boolean direct = config.direct;
            boolean udp = config.udp;
            boolean verify = verificationPolicy.shouldVerify();
            Resumption previous = resumption;
            var sessionService = mc.services().sessionService();
            UUID account = user.getProfileId();
            String accessToken = user.getAccessToken();
            // supplyAsync runs on the common pool. It answers false when the epoch is stale, when
            // verification is off, when the identity cannot be verified, or when the token is
            // missing or shorter than 20 characters. Otherwise it joins with the challenge and
            // answers true on success. Trace entries are written only while the epoch is current.
            Authenticator authenticator = challenge -> CompletableFuture.supplyAsync(() -> {
                if (epoch != generation) {
                    return false;
                }
                long authStarted = System.nanoTime();
                if (!verify) {
                    trace.recordForAttempt(traceAttempt, "ACCOUNT", "UNVERIFIED", 0, null, 0);
                    return false;
                }
                if (!VerificationPolicy.canVerifyIdentity(id.player(), id.name(), id.account(), id.accountName())
                        || accessToken == null || accessToken.length() < 20) {
                    trace.recordForAttempt(traceAttempt, "ACCOUNT", "SKIPPED", 0, null, 0);
                    return false;
                }
                trace.recordForAttempt(traceAttempt, "ACCOUNT", "START", 0, null, 0);
                try {
                    sessionService.joinServer(account, accessToken, challenge);
                    if (epoch == generation) {
                        trace.recordForAttempt(traceAttempt, "ACCOUNT", "SUCCESS", elapsed(authStarted), null, 0);
                    }
                    return true;
                } catch (Exception error) {
                    if (epoch == generation) {
                        trace.recordForAttempt(traceAttempt, "ACCOUNT", "FAILED", elapsed(authStarted), error, 0);
                    }
                    return false;
                }
            });
            resolving = true;
            state = directories.isEmpty() ? State.CONNECTING : State.FINDING;
            // Runs on the worker. Any error inside the lookup block, including the stale-epoch
            // check there, leaves as DirectoryFailure. The lookup waits at most 25 seconds and is
            // cancelled if it has not finished.
            ConnectionPreparation<PreparedTransport> pending = new ConnectionPreparation<>(connectionWorker, () -> {
                NetworkDirectory.Route route;
                if (directories.isEmpty()) {
                    route = new NetworkDirectory.Route(fallback, List.of());
                } else {
                    try {
                        CompletableFuture<NetworkDirectory.Route> lookup = NetworkDirectory.lookup(directories,
                                current.room(), trace);
                        try {
                            if (epoch != generation) {
                                throw new CancellationException();
                            }
                            route = lookup.get(25, TimeUnit.SECONDS);
                        } finally {
                            if (!lookup.isDone()) {
                                lookup.cancel(true);
                            }
                        }
                    } catch (Exception error) {
                        throw new DirectoryFailure(error);
                    }
                }
                // Checked between each blocking step so that a superseded attempt stops early.
                if (epoch != generation || Thread.currentThread().isInterrupted()) {
                    throw new CancellationException();
                }
                route = NodeSelection.select(route, trace);
                if (epoch != generation || Thread.currentThread().isInterrupted()) {
                    throw new CancellationException();
                }
                return prepareTransport(mc, epoch, traceAttempt, serverId, id, route, direct, udp, previous, authenticator);
            }, this::retire);
            preparation = pending;
            // Runs back on the client thread, where the state fields are otherwise touched.
            pending.completion().whenComplete((unused, error) -> mc.execute(() -> {
                // A newer connect or a shutdown has replaced this preparation, so its result is
                // discarded.
                if (epoch != generation || preparation != pending) {
                    pending.cancel();
                    return;
                }
                preparation = null;
                resolving = false;
                if (error != null) {
                    trace.recordForAttempt(traceAttempt, "SESSION", "FAILED", elapsed(started), error, 0);
                    retry(epoch, error instanceof DirectoryFailure ? "directory" : "setup");
                    return;
                }
                try {
                    // The world, settings or native status may have changed while resolving, so
                    // the scope is checked again before the client is installed.
                    if (nativeVoice || !config.enabled || scope == null || !scope.retains(captureScope(mc))) {
                        pending.cancel();
                        shutdown(false);
                        waitTicks = 20;
                        state = State.MOVING;
                        return;
                    }
                    // A null claim is treated as cancellation and takes the retry path below.
                    PreparedTransport prepared = pending.claim();
                    if (prepared == null) {
                        throw new CancellationException();
                    }
                    VoiceClient client = prepared.client();
                    transport = client;
                    state = State.CONNECTING;
                    trace.recordForAttempt(traceAttempt, "SESSION", "SUCCESS", elapsed(started), null, 0);
                    // The blocking connect runs on the worker. It is skipped if another attempt
                    // has replaced this client while it was queued.
                    connectionWorker.execute(() -> {
                        if (epoch != generation || transport != client) {
                            return;
                        }
                        try {
                            client.connect();
                        } catch (Exception failure) {
                            mc.execute(() -> {
                                if (epoch != generation) {
                                    return;
                                }
                                trace.recordForAttempt(traceAttempt, "SESSION", "FAILED", elapsed(started), failure, 0);
                                retry(epoch, "setup");
                            });
                        }
                    });
                } catch (Exception failure) {
                    pending.cancel();
                    trace.recordForAttempt(traceAttempt, "SESSION", "FAILED", elapsed(started), failure, 0);
                    retry(epoch, "setup");
                }
            }));
        } catch (Exception error) {
            trace.recordForAttempt(traceAttempt, "SESSION", "FAILED", elapsed(started), error, 0);
            LOG.warn("Everywhere connect failed: {}", error.getClass().getSimpleName());
            retry(epoch, "setup");
        }
    }

    // Runs on the connection worker and builds the voice client for the selected route.
    private PreparedTransport prepareTransport(
            Minecraft mc,
            long epoch,
            int traceAttempt,
            UUID serverId,
            Identity id,
            NetworkDirectory.Route route,
            boolean direct,
            boolean udp,
            Resumption previous,
            Authenticator authenticator
    ) throws Exception {
        // nodeIndex is the 1-based position of the probe whose control URI matches the chosen one,
        // or 0 if none matches; the last match wins. With probes A, B, C and control B it is 2.
        URI uri = route.control();
        int nodeIndex = 0;
        for (int n = 0; n < route.probes().size(); n++) {
            if (route.probes().get(n).control().equals(uri)) {
                nodeIndex = n + 1;
            }
        }
        trace.recordForAttempt(traceAttempt, "DIRECTORY", "SUCCESS", 0, null, nodeIndex);
        // The bridge is prepared here on the worker, so ready only has to construct and initialize
        // it.
        PlasmoBridge.Prepared preparedBridge = PlasmoBridge.prepare(uri);
        if (epoch != generation || Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        VoiceClient client = new VoiceClient(uri, null, id, direct, udp, authenticator,
                new Listener() {
                    @Override
                    public void ready() {
                        // Callbacks arrive on transport threads, so state changes are moved to the
                        // client thread with mc.execute.
                        mc.execute(() -> {
                            if (epoch != generation || nativeVoice || transport == null) {
                                return;
                            }
                            long audioStarted = System.nanoTime();
                            trace.recordForAttempt(traceAttempt, "AUDIO", "START", 0, null, 0);
                            try {
                                if (scope == null || !scope.retains(captureScope(mc))) {
                                    shutdown(false);
                                    waitTicks = 20;
                                    state = State.MOVING;
                                    return;
                                }
                                // Created only once the transport is ready and the scope is still
                                // valid, so fallbackConnection returns null until then.
                                bridge = new PlasmoBridge(EverywhereMod.this, serverId, preparedBridge);
                                bridge.initialize();
                                List<URI> directories = config.directoryUris();
                                if (directoryWarmup == null && !directories.isEmpty()) {
                                    directoryWarmup = NetworkDirectory.keepWarm(directories, id.room());
                                }
                                attempt = 0;
                                nextDiagnosticsTick = ticks + 200;
                                state = State.CONNECTED;
                                trace.recordForAttempt(traceAttempt, "AUDIO", "READY", elapsed(audioStarted), null, 0);
                                LOG.info("External Plasmo Voice session initialized");
                            } catch (Exception error) {
                                trace.recordForAttempt(traceAttempt, "AUDIO", "FAILED", elapsed(audioStarted), error, 0);
                                LOG.error("Cannot initialize Plasmo Voice adapter: {}", error.getClass().getSimpleName());
                                retry(epoch, "audio");
                            }
                        });
                    }

                    @Override
                    public void peers(Collection<PeerInfo> list) {
                        mc.execute(() -> {
                            if (epoch != generation) {
                                return;
                            }
                            // The list is copied so later changes by the caller cannot alter the
                            // stored peers.
                            peers = List.copyOf(list);
                            audioSessions.update(peers);
                            // Queued audio from sessions the gate no longer permits is dropped at
                            // once.
                            received.removeIf(audio -> !audioSessions.permits(audio.peer));
                            // While world audio is suspended, the resuming branch of tick pushes
                            // players to the bridge instead.
                            if (bridge != null && worldAudioAllowed) {
                                bridge.updatePlayers(peers);
                            }
                            int direct = (int) list.stream().filter(PeerInfo::direct).count();
                            if (direct != directConnections) {
                                directConnections = direct;
                                LOG.info("Direct voice paths: {} of {}", direct, list.size());
                            }
                        });
                    }

                    @Override
                    public void audio(PeerInfo peer, long seq, int distance, byte[] opus, boolean end) {
                        // Runs on the transport thread without mc.execute. audioEpoch is read
                        // before the checks, so a concurrent world change leaves the packet with a
                        // stale stamp that tick rejects.
                        long worldEpoch = audioEpoch;
                        if (epoch != generation || !worldAudioAllowed) {
                            return;
                        }
                        Received r = new Received(epoch, worldEpoch, peer, seq, distance, opus, end);
                        // When the queue is full, the oldest packet is removed so the newest is
                        // kept.
                        if (!received.offer(r)) {
                            received.poll();
                            received.offer(r);
                        }
                    }

                    @Override
                    public void closed(String reason) {
                        mc.execute(() -> {
                            if (epoch != generation) {
                                return;
                            }
                            // A verification rejection is retried without verification priority.
                            // resumption is cleared after retry because retry's shutdown(true) may
                            // have carried it over.
                            if (verificationPolicy.rejected(reason)) {
                                trace.recordForAttempt(traceAttempt, "ACCOUNT", "FALLBACK", 0, null, 1008);
                                LOG.info("Mojang verification was rejected; retrying without verified-account priority");
                                retry(epoch, "verification");
                                resumption = null;
                            } else {
                                retry(epoch, retryCode(reason));
                            }
                        });
                    }
                },
                route.probes(), previous, trace);
        return new PreparedTransport(client);
    }

    // Milliseconds elapsed since a System.nanoTime reading.
    private static long elapsed(long started) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
    }

    // Closes on the worker so client threads are not blocked by teardown. Inline on the worker
    // thread itself, queued from any other. Close errors are traced, not thrown.
    private void retire(AutoCloseable resource) {
        Runnable close = () -> {
            try {
                resource.close();
            } catch (Exception error) {
                trace.record("SESSION_CLOSED", "FAILED", 0, error, 0);
            }
        };
        if (Thread.currentThread() == connectionThread) {
            close.run();
        } else {
            connectionWorker.execute(close);
        }
    }

    // Maps a close reason to a retry cause by substring: a reason mentioning capacity gives
    // "capacity", and null or unmatched text gives "connection".
    private static String retryCode(String reason) {
        if (reason == null) {
            return "connection";
        }
        if (reason.contains("already has a session") || reason.contains("reclaimed this player")) {
            return "identity";
        }
        if (reason.contains("capacity") || reason.contains("reserved") || reason.contains("Connection limit")) {
            return "capacity";
        }
        if (reason.contains("verification")) {
            return "verification";
        }
        return "connection";
    }

    // Ignored for stale epochs, so only the current attempt can schedule a retry. The trace
    // duration converts ticks to milliseconds at 20 per second: 40 ticks is recorded as 2000.
    private void retry(long epoch, String reason) {
        if (epoch != generation) {
            return;
        }
        shutdown(true);
        attempt = Math.min(attempt + 1, 6);
        waitTicks = RetryDelay.ticks(attempt);
        retryCause = reason;
        state = State.RETRYING;
        trace.record("RETRY", "START", waitTicks * 1000L / 20, null, attempt);
        LOG.info("Voice reconnect scheduled: cause={}, attempt={}, delayTicks={}", retryCause, attempt, waitTicks);
    }

    private void shutdown() {
        shutdown(false);
    }

    // Raises generation and audioEpoch first, so every pending callback and queued packet turns
    // stale before teardown. It cancels any preparation and snapshots the old client for reports.
    // The warmup and client are retired on the worker and the bridge is closed. The nested finally
    // blocks make sure the client is retired and the audio state is cleared even when bridge
    // cleanup throws.
    private void shutdown(boolean keepResumption) {
        generation++;
        audioEpoch++;
        worldAudioAllowed = false;
        resolving = false;
        scope = null;
        audioSessions.clear();
        ConnectionPreparation<PreparedTransport> pending = preparation;
        preparation = null;
        if (pending != null) {
            pending.cancel();
        }
        VoiceClient old = transport;
        if (old != null) {
            try {
                lastConnection = DiagnosticReport.Snapshot.capture(old, trace.attempts());
            } catch (RuntimeException error) {
                trace.record("REPORT", "FAILED", 0, error, 0);
            }
        }
        transport = null;
        var warmup = directoryWarmup;
        directoryWarmup = null;
        if (warmup != null) {
            retire(warmup);
        }
        // With keepResumption, the old client's resumption is kept only when it has one; otherwise
        // the previous value stays.
        if (!keepResumption) {
            resumption = null;
        } else if (old != null && old.resumption() != null) {
            resumption = old.resumption();
        }
        try {
            if (bridge != null) {
                bridge.close();
            }
        } catch (RuntimeException error) {
            LOG.warn("Could not finish voice audio cleanup", error);
        } finally {
            bridge = null;
            try {
                if (old != null) {
                    retire(old);
                }
            } finally {
                distances = Map.of();
                peers = List.of();
                directConnections = 0;
                received.clear();
            }
        }
    }

    // Sends only to nearby players within the given distance. With distances {a=10, b=30} and
    // distance 24, only a receives. Nothing is sent while world audio is suspended.
    void sendAudio(long sequence, int distance, byte[] opus, boolean end) {
        VoiceClient client = transport;
        if (client == null || !worldAudioAllowed) {
            return;
        }
        Set<UUID> recipients = distances.entrySet().stream()
                .filter(e -> e.getValue() <= distance).map(Map.Entry::getKey).collect(Collectors.toSet());
        client.sendAudio(recipients, sequence, distance, opus, end);
    }

    boolean transportReady() {
        return transport != null && transport.isReady();
    }

    boolean enabled() {
        return config.enabled;
    }

    // The setting is saved immediately. Enabling clears the backoff so the next tick may connect
    // without waiting.
    void setEnabled(boolean enabled) {
        config.enabled = enabled;
        config.save();
        if (!enabled) {
            shutdown();
            state = State.DISABLED;
        } else {
            attempt = 0;
            waitTicks = 0;
            state = nativeVoice ? State.NATIVE : State.WAITING;
        }
    }

    // Keeps resumption so the new session can resume. It sets no wait, so the next tick
    // reconnects.
    void reconnect() {
        shutdown(true);
        attempt = 0;
        waitTicks = 0;
        state = !config.enabled ? State.DISABLED
                : nativeVoice ? State.NATIVE
                : State.CONNECTING;
    }

    Component statusComponent() {
        if (!config.enabled) {
            return tr("status.disabled");
        }
        if (state == State.RETRYING) {
            // Seconds left are rounded up with a floor of 1: 21 ticks shows 2, and 0 shows 1.
            return tr("status.retrying", tr("error." + retryCause), Math.max(1, (waitTicks + 19) / 20));
        }
        return tr("status." + state.name().toLowerCase(Locale.ROOT));
    }

    Component routeComponent() {
        VoiceClient client = transport;
        if (client == null || !client.isReady()) {
            return tr("paths.none");
        }
        NetworkStats stats = client.networkStats();
        // Direct paths are UDP plus TCP direct. The rest of the peers count as relayed, clamped at
        // 0.
        return tr("paths.count", stats.udpDirect() + stats.tcpDirect(),
                Math.max(0, client.peers().size() - stats.udpDirect() - stats.tcpDirect()));
    }

    Component accountComponent() {
        VoiceClient client = transport;
        if (nativeVoice || !config.enabled) {
            return Component.empty();
        }
        if (client == null || !client.isReady()) {
            return tr("account.pending");
        }
        return tr(client.diagnostics().verified() ? "account.verified" : "account.unverified");
    }

    private Component summary() {
        return Component.empty()
                .append(statusComponent())
                .append(" · ")
                .append(routeComponent());
    }

    // With show, it prints the last 16 trace events and all paths to chat and the log. Without it,
    // the lines go only to the log and only paths whose route starts with "VPS" are listed.
    private void diagnostics(boolean show) {
        VoiceClient client = transport;
        if (show) {
            List<ConnectionTrace.Event> history = trace.snapshot();
            diagnosticLine("Connection trace: attempts=" + trace.attempts()
                    + ", retained=" + history.size() + ", dropped=" + trace.dropped(), true);
            history.stream().skip(Math.max(0, history.size() - 16)).forEach(event -> diagnosticLine("+"
                    + event.elapsedMillis() + "ms attempt=" + event.attempt() + " "
                    + event.stage() + " " + event.result()
                    + " duration=" + event.durationMillis() + "ms error="
                    + event.error() + " code=" + event.code(), true));
        }
        if (client == null || !client.isReady()) {
            if (show) {
                message(summary());
            }
            return;
        }
        ConnectionDiagnostics network = client.connectionDiagnostics();
        NetworkStats packets = client.networkStats();
        diagnosticLine("Network: publicIPv4=" + network.publicIPv4()
                + ", publicIPv6=" + network.publicIPv6() + ", STUN=" + network.stunMappings()
                + ", mappingVaries=" + network.mappingVaries()
                + ", TCP=" + network.tcpListener() + ", gateways=" + network.gateways()
                + ", mappedUDP=" + network.udpMappings() + ", mappedTCP=" + network.tcpMappings()
                + ", mappingFailures=" + network.mappingFailures()
                + ", control=" + client.controlTransport(), show);
        diagnosticLine("Voice packets: directUDP=" + packets.directUdpVoicePackets()
                + ", directTCP=" + packets.directTcpVoicePackets()
                + ", VPS=" + packets.relayedVoicePackets(), show);
        int n = 0;
        for (PeerDiagnostics peer : client.peerDiagnostics()) {
            if (!show && !peer.route().startsWith("VPS")) {
                continue;
            }
            n++;
            diagnosticLine("Path " + n + ": " + peer.route()
                    + ", UDP candidates=" + peer.candidates()
                    + ", confirmed=" + peer.confirmed()
                    + ", checks=" + peer.checks()
                    + ", replies=" + peer.replies()
                    + ", expired=" + peer.expiredChecks()
                    + ", RTT=" + (peer.udpRttMillis() < 0 ? "n/a" : peer.udpRttMillis() + "ms")
                    + ", TCP candidates=" + peer.tcpCandidates()
                    + ", attempts=" + peer.tcpAttempts()
                    + ", failures=" + peer.tcpFailures()
                    + ", TCP=" + peer.tcpState(), show);
        }
    }

    // Writes a report under the game directory's logs folder from the current state, the last
    // torn-down connection and the trace. On failure it logs only the error's class name.
    Component saveReport() {
        try {
            DiagnosticReport.write(Minecraft.getInstance().gameDirectory.toPath()
                            .resolve("logs/plasmo-everywhere"), state.name(), retryCause, attempt,
                    sessionRestarts, retainedWorldChanges, transport, lastConnection, trace,
                    verificationPolicy.shouldVerify(), config.direct, config.udp,
                    diagnosticLog.dropped(), diagnosticLog.writeFailed());
            return tr("report.saved");
        } catch (Exception error) {
            LOG.warn("Cannot save local diagnostic report: {}", error.getClass().getSimpleName());
            return tr("report.failed");
        }
    }

    // Looks for a free 110 by 20 slot for the button, from the bottom row upward in 24-pixel
    // steps, in the left column at 8 and then the right column. A slot is free when it stays 3
    // pixels clear of every visible widget. Setting row to -1 and breaking leaves both loops. If
    // no slot is free, it uses (8, 8).
    private void addPauseButton(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        int width = screen.width;
        int height = screen.height;
        List<AbstractWidget> widgets = event.getListenersList().stream()
                .filter(w -> w instanceof AbstractWidget)
                .map(w -> (AbstractWidget) w)
                .toList();
        int x = 8;
        int y = 8;
        // For a screen 240 high the rows tried are 212, 188 and so on down to 20.
        for (int row = height - 28; row >= 8; row -= 24) {
            for (int column : new int[]{8, Math.max(8, width - 118)}) {
                boolean overlap = false;
                for (AbstractWidget widget : widgets) {
                    if (!widget.visible) {
                        continue;
                    }
                    if (column < widget.getRight() + 3 && column + 110 > widget.getX() - 3
                            && row < widget.getBottom() + 3 && row + 20 > widget.getY() - 3) {
                        overlap = true;
                        break;
                    }
                }
                if (!overlap) {
                    x = column;
                    y = row;
                    row = -1;
                    break;
                }
            }
        }
        event.addListener(Button.builder(Component.literal("Everywhere"), button -> openSettings(screen))
                .bounds(x, y, 110, 20).tooltip(Tooltip.create(tr("screen.open"))).build());
    }

    // A null parent comes from the key binding or the command, where no screen is open.
    private void openSettings(Screen parent) {
        Minecraft.getInstance().gui.setScreen(new EverywhereScreen(parent, this));
    }

    // Always logs the line; it goes to chat only when show is true.
    private static void diagnosticLine(String text, boolean show) {
        LOG.info("{}", text);
        if (show) {
            message(Component.literal(text));
        }
    }

    // All translation keys share the "plasmo_everywhere." prefix.
    static Component tr(String key, Object... args) {
        return Component.translatable("plasmo_everywhere." + key, args);
    }

    // Does nothing without a player, since chat exists only in a world.
    private static void message(Component text) {
        var mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.gui.hud.getChat().addClientSystemMessage(Component.literal("[Everywhere] ").append(text));
        }
    }
}
