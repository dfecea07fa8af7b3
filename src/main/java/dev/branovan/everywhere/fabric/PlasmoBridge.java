/*
 * Connects a voice session from the core client to the Plasmo Voice client by acting as its server
 * connection. prepare builds the address and keys, the constructor stores them, and initialize
 * installs a locally built server config with one proximity line and activation, then starts
 * capture and playback. Peer audio arrives through audio, which creates a tagged source per peer
 * session on demand. Captured proximity audio leaves through sendPacket to the owner. The random
 * secret marks Plasmo state as belonging to this bridge, so teardown only touches state that is
 * still its own.
 */
package dev.branovan.everywhere.fabric;

import dev.branovan.everywhere.core.VoiceClient;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

import su.plo.voice.api.client.connection.ServerConnection;
import su.plo.voice.api.client.event.connection.ServerInfoInitializedEvent;
import su.plo.voice.api.client.event.socket.UdpClientClosedEvent;
import su.plo.voice.api.client.socket.UdpClient;
import su.plo.voice.client.ModVoiceClient;
import su.plo.voice.client.config.VoiceClientConfig;
import su.plo.voice.client.connection.VoiceServerInfo;
import su.plo.voice.proto.data.audio.capture.CaptureInfo;
import su.plo.voice.proto.data.audio.capture.VoiceActivation;
import su.plo.voice.proto.data.audio.codec.opus.OpusDecoderInfo;
import su.plo.voice.proto.data.audio.codec.opus.OpusEncoderInfo;
import su.plo.voice.proto.data.audio.codec.opus.OpusMode;
import su.plo.voice.proto.data.audio.line.VoiceSourceLine;
import su.plo.voice.proto.data.audio.source.PlayerSourceInfo;
import su.plo.voice.proto.data.config.PlayerIconConfig;
import su.plo.voice.proto.data.encryption.EncryptionInfo;
import su.plo.voice.proto.data.player.VoicePlayerInfo;
import su.plo.voice.proto.packets.Packet;
import su.plo.voice.proto.packets.tcp.clientbound.ActivationRegisterPacket;
import su.plo.voice.proto.packets.tcp.clientbound.ActivationUnregisterPacket;
import su.plo.voice.proto.packets.tcp.clientbound.AnimatedActionBarPacket;
import su.plo.voice.proto.packets.tcp.clientbound.ConfigPacket;
import su.plo.voice.proto.packets.tcp.clientbound.ConfigPlayerInfoPacket;
import su.plo.voice.proto.packets.tcp.clientbound.ConnectionPacket;
import su.plo.voice.proto.packets.tcp.clientbound.DistanceVisualizePacket;
import su.plo.voice.proto.packets.tcp.clientbound.LanguagePacket;
import su.plo.voice.proto.packets.tcp.clientbound.PlayerDisconnectPacket;
import su.plo.voice.proto.packets.tcp.clientbound.PlayerInfoRequestPacket;
import su.plo.voice.proto.packets.tcp.clientbound.PlayerInfoUpdatePacket;
import su.plo.voice.proto.packets.tcp.clientbound.PlayerListPacket;
import su.plo.voice.proto.packets.tcp.clientbound.SelfSourceInfoPacket;
import su.plo.voice.proto.packets.tcp.clientbound.SourceAudioEndPacket;
import su.plo.voice.proto.packets.tcp.clientbound.SourceInfoPacket;
import su.plo.voice.proto.packets.tcp.clientbound.SourceLinePlayerAddPacket;
import su.plo.voice.proto.packets.tcp.clientbound.SourceLinePlayerRemovePacket;
import su.plo.voice.proto.packets.tcp.clientbound.SourceLinePlayersListPacket;
import su.plo.voice.proto.packets.tcp.clientbound.SourceLineRegisterPacket;
import su.plo.voice.proto.packets.tcp.clientbound.SourceLineUnregisterPacket;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerAudioEndPacket;
import su.plo.voice.proto.packets.udp.clientbound.SourceAudioPacket;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

/** Presents an Everywhere voice session to the Plasmo Voice client as a server connection. */
final class PlasmoBridge implements ServerConnection {
    /**
     * Relay address and RSA key pair, built by prepare before the bridge exists because building
     * them can throw.
     */
    record Prepared(InetSocketAddress address, KeyPair rsa) {}

    /**
     * The address is left unresolved, so no DNS lookup happens here. A URI without an explicit
     * port reports -1 and falls back to 443; for example, a relay URI whose authority is host:8443
     * keeps 8443. A missing RSA provider surfaces as GeneralSecurityException.
     */
    static Prepared prepare(URI relay) throws GeneralSecurityException {
        var address = InetSocketAddress.createUnresolved(
                relay.getHost(), relay.getPort() > 0 ? relay.getPort() : 443);
        return new Prepared(address, KeyPairGenerator.getInstance("RSA").generateKeyPair());
    }

    private final EverywhereMod owner;
    private final ModVoiceClient pv;
    /**
     * The secret is random per bridge instance. It is compared against Plasmo's current server
     * info to tell whether that info is still this bridge's.
     */
    private final UUID serverId, secret = UUID.randomUUID();
    private final InetSocketAddress address;
    /**
     * Concurrent map because readers such as getPlayers may run on other threads while
     * updatePlayers rebuilds it.
     */
    private final Map<UUID, VoicePlayerInfo> players = new ConcurrentHashMap<>();
    private final UdpBridge udp = new UdpBridge();
    private KeyPair rsa;
    private volatile boolean closed;

    PlasmoBridge(EverywhereMod owner, UUID serverId, Prepared prepared) {
        this.owner = owner;
        this.serverId = serverId;
        this.pv = ModVoiceClient.INSTANCE;
        this.address = prepared.address();
        this.rsa = prepared.rsa();
    }

    /**
     * The order matters: server info must be set before the line, activation and capture are set
     * up against it, and the output device must be opened and set before its job starts.
     */
    void initialize() throws Exception {
        var codec = new OpusEncoderInfo(OpusMode.VOIP, 32_000);
        var line = new VoiceSourceLine("proximity", "pv.activation.proximity",
                "plasmovoice:textures/icons/speaker.png", 1.0, 1, null);
        var activation = new VoiceActivation("proximity", "pv.activation.proximity",
                "plasmovoice:textures/icons/microphone.png", List.of(8, 16, 32),
                16, true, false, true, null, 1);
        var config = new ConfigPacket(serverId, new CaptureInfo(48_000, 800, codec), null,
                Set.of(line), Set.of(activation), Map.of(), new PlayerIconConfig());
        var info = new VoiceServerInfo(pv, serverId, secret, address, null, config);
        pv.setServerInfo(info);
        // A per-server client config entry is created only when absent, so settings already saved
        // for this server id are kept.
        if (pv.getConfig().getServers().getById(serverId).isEmpty()) {
            pv.getConfig().getServers().put(serverId, new VoiceClientConfig.Server());
        }
        pv.getUdpClientManager().setClient(udp);
        pv.getSourceLineManager().register(line);
        pv.getActivationManager().register(activation);
        pv.getAudioCapture().initialize(info);
        var output = pv.getDeviceManager().openOutputDevice(info.getVoiceInfo().createFormat(false));
        pv.getDeviceManager().setOutputDevice(output);
        pv.getDeviceManager().startJob();
        pv.getAudioCapture().start();
        // Seeds the player map with the local player before the initialized event fires, so
        // listeners can already find it.
        updatePlayers(List.of());
        pv.getEventBus().fire(new ServerInfoInitializedEvent(info, config));
    }

    /**
     * Rebuilds the map from scratch rather than merging: the local player goes in first, then each
     * peer, and a peer with the local player's UUID replaces that entry. An empty collection
     * leaves only the local player, or nothing before a player exists.
     */
    void updatePlayers(Collection<VoiceClient.PeerInfo> peers) {
        players.clear();
        var self = Minecraft.getInstance().player;
        if (self != null) players.put(self.getUUID(), player(self.getUUID(), self.getGameProfile().name()));
        peers.forEach(peer -> players.put(peer.player(), player(peer.player(), peer.name())));
    }

    private static VoicePlayerInfo player(UUID id, String name) {
        return new VoicePlayerInfo(id, name, false, false, false);
    }

    /**
     * Peers are keyed by their session UUID, not their player UUID.
     */
    void audio(VoiceClient.PeerInfo peer, long sequence, int distance, byte[] opus, boolean end) {
        if (closed) return;
        // An end marker is passed only to an existing source; with no source for the session it is
        // dropped rather than creating one.
        if (end) {
            pv.getSourceManager().getSourceById(peer.session(), false)
                    .ifPresent(source -> source.process(new SourceAudioEndPacket(peer.session(), sequence)));
            return;
        }
        // The first audio packet from a session creates a proximity source tagged with this
        // bridge's addon id, which is how retainSources later recognises it.
        if (pv.getSourceManager().getSourceById(peer.session(), false).isEmpty()) {
            var sourceInfo = new PlayerSourceInfo("plasmo_everywhere", peer.session(),
                    VoiceSourceLine.PROXIMITY_ID, null, (byte) 0, new OpusDecoderInfo(),
                    false, true, 0, player(peer.player(), peer.name()));
            pv.getSourceManager().createOrUpdateSource(sourceInfo);
        }
        // Looked up again after creation so the packet reaches the source the manager now holds.
        pv.getSourceManager().getSourceById(peer.session(), false)
                .ifPresent(source -> source.process(new SourceAudioPacket(
                        sequence, (byte) 0, opus, peer.session(), (short) distance)));
    }

    /**
     * Closes this bridge's sources whose session is not in the set; sources from other addons are
     * never touched, and an empty set closes all of this bridge's sources.
     */
    void retainSources(Set<UUID> sessions) {
        // Iterates over a copy so closing sources does not change the collection being walked.
        for (var source : List.copyOf(pv.getSourceManager().getSources())) {
            if ("plasmo_everywhere".equals(source.getSourceInfo().getAddonId())
                    && !sessions.contains(source.getSourceInfo().getId())) {
                source.closeAsync();
            }
        }
    }

    void resetWorld() {
        players.clear();
        // Sources are cleared only while open and only if Plasmo's server info still carries this
        // bridge's secret, so a newer connection's sources survive.
        if (!closed && pv.getServerInfo().map(info -> info.getSecret().equals(secret)).orElse(false)) {
            pv.getSourceManager().clear();
        }
    }

    @Override
    public void sendPacket(Packet<?> packet) {
        sendPacket(packet, true);
    }

    @Override
    public void sendPacket(Packet<?> packet, boolean check) {
        if (closed) return;
        if (packet instanceof PlayerAudioPacket audio
                && audio.getActivationId().equals(VoiceActivation.PROXIMITY_ID) && !audio.isStereo()) {
            owner.sendAudio(audio.getSequenceNumber(), audio.getDistance(), audio.getData(), false);
        } else if (packet instanceof PlayerAudioEndPacket end
                && end.getActivationId().equals(VoiceActivation.PROXIMITY_ID)) {
            // An end packet is sent as an empty payload with the end flag set.
            owner.sendAudio(end.getSequenceNumber(), end.getDistance(), new byte[0], true);
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // Plasmo state is torn down only if its server info still has this bridge's secret.
        // Capture stops first, and server info is cleared last.
        if (pv.getServerInfo().map(info -> info.getSecret().equals(secret)).orElse(false)) {
            pv.getAudioCapture().stop();
            pv.getSourceManager().clear();
            pv.getActivationManager().clear();
            pv.getSourceLineManager().clear();
            pv.getDeviceManager().stopJob();
            pv.getDeviceManager().clear();
            pv.setServerInfo(null);
        }
        if (pv.getUdpClientManager().getClient().orElse(null) == udp) {
            pv.getUdpClientManager().removeClient(UdpClientClosedEvent.Reason.DISCONNECT);
        }
        players.clear();
    }

    private final class UdpBridge implements UdpClient {
        @Override public void connect(String address, int port) {}
        @Override public void sendPacket(Packet<?> packet) { PlasmoBridge.this.sendPacket(packet); }
        @Override public UUID getSecret() { return secret; }
        @Override public Optional<InetSocketAddress> getRemoteAddress() { return Optional.of(address); }
        @Override public boolean isClosed() { return closed; }
        @Override public boolean isConnected() { return !closed && owner.transportReady(); }
        /**
         * Timed out is simply not connected, and keep-alive always reports the current time, so
         * Plasmo never sees a stale keep-alive.
         */
        @Override public boolean isTimedOut() { return !isConnected(); }
        @Override public long getKeepAlive() { return System.currentTimeMillis(); }
        @Override public void close(UdpClientClosedEvent.Reason reason) { PlasmoBridge.this.close(); }
    }

    @Override public SocketAddress getRemoteAddress() { return address; }
    @Override public String getRemoteIp() { return address.getHostString(); }
    @Override public Map<String, String> getLanguage() { return Map.of(); }
    /**
     * Returns a snapshot copy, so callers never see later rebuilds.
     */
    @Override public Collection<VoicePlayerInfo> getPlayers() { return List.copyOf(players.values()); }
    @Override public Optional<VoicePlayerInfo> getPlayerById(UUID playerId) {
        return Optional.ofNullable(players.get(playerId));
    }
    @Override public Optional<VoicePlayerInfo> getLocalPlayer() {
        // Empty when no local player exists yet or when it is not in the current map.
        return Optional.ofNullable(Minecraft.getInstance().player).flatMap(player -> getPlayerById(player.getUUID()));
    }
    @Override public KeyPair getKeyPair() { return rsa; }
    @Override public void setKeyPair(KeyPair keyPair) { this.rsa = keyPair; }
    /**
     * No encryption info is offered.
     */
    @Override public Optional<EncryptionInfo> getEncryptionInfo() { return Optional.empty(); }

    /**
     * Server packets are ignored; all state comes from initialize, updatePlayers and audio
     * instead.
     */
    @Override public void handle(ConnectionPacket packet) {}
    @Override public void handle(ConfigPlayerInfoPacket packet) {}
    @Override public void handle(PlayerInfoRequestPacket packet) {}
    @Override public void handle(LanguagePacket packet) {}
    @Override public void handle(ConfigPacket packet) {}
    @Override public void handle(PlayerListPacket packet) {}
    @Override public void handle(PlayerInfoUpdatePacket packet) {}
    @Override public void handle(PlayerDisconnectPacket packet) {}
    @Override public void handle(SourceAudioEndPacket packet) {}
    @Override public void handle(SourceInfoPacket packet) {}
    @Override public void handle(SelfSourceInfoPacket packet) {}
    @Override public void handle(SourceLineRegisterPacket packet) {}
    @Override public void handle(SourceLineUnregisterPacket packet) {}
    @Override public void handle(SourceLinePlayerAddPacket packet) {}
    @Override public void handle(SourceLinePlayerRemovePacket packet) {}
    @Override public void handle(SourceLinePlayersListPacket packet) {}
    @Override public void handle(ActivationRegisterPacket packet) {}
    @Override public void handle(ActivationUnregisterPacket packet) {}
    @Override public void handle(DistanceVisualizePacket packet) {}
    @Override public void handle(AnimatedActionBarPacket packet) {}
}
