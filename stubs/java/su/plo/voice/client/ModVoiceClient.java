// Stands in for Plasmo Voice's client: its server info, server connection and the managers a voice session uses.
package su.plo.voice.client;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.sound.sampled.AudioFormat;

import su.plo.voice.api.client.connection.ServerConnection;
import su.plo.voice.api.client.event.socket.UdpClientClosedEvent;
import su.plo.voice.api.client.socket.UdpClient;
import su.plo.voice.client.config.VoiceClientConfig;
import su.plo.voice.client.connection.VoiceServerInfo;
import su.plo.voice.proto.data.audio.capture.VoiceActivation;
import su.plo.voice.proto.data.audio.line.VoiceSourceLine;
import su.plo.voice.proto.data.audio.source.PlayerSourceInfo;
import su.plo.voice.proto.packets.tcp.clientbound.SourceAudioEndPacket;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerAudioEndPacket;
import su.plo.voice.proto.packets.udp.clientbound.SourceAudioPacket;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

// Plain state: sources print what they would play; the capture sends typed text as a frame.
public class ModVoiceClient {
    public static final ModVoiceClient INSTANCE = new ModVoiceClient();

    private volatile VoiceServerInfo serverInfo;
    private volatile ServerConnection serverConnection;
    private final VoiceClientConfig config = new VoiceClientConfig();
    private final SourceManager sources = new SourceManager();
    private final Registry<VoiceSourceLine> lines = new Registry<>(VoiceSourceLine::name);
    private final Registry<VoiceActivation> activations = new Registry<>(VoiceActivation::name);
    private final AudioCapture capture = new AudioCapture();
    private final DeviceManager devices = new DeviceManager();
    private final UdpClientManager udp = new UdpClientManager();
    private final EventBus events = new EventBus();

    public Optional<VoiceServerInfo> getServerInfo() { return Optional.ofNullable(serverInfo); }
    public void setServerInfo(VoiceServerInfo info) { serverInfo = info; }

    // The connection to a server's own voice, set once the server's ConnectionPacket is handled.
    public Optional<ServerConnection> getServerConnection() { return Optional.ofNullable(serverConnection); }
    public void setServerConnection(ServerConnection connection) { serverConnection = connection; }

    public VoiceClientConfig getConfig() { return config; }
    public SourceManager getSourceManager() { return sources; }
    public Registry<VoiceSourceLine> getSourceLineManager() { return lines; }
    public Registry<VoiceActivation> getActivationManager() { return activations; }
    public AudioCapture getAudioCapture() { return capture; }
    public DeviceManager getDeviceManager() { return devices; }
    public UdpClientManager getUdpClientManager() { return udp; }
    public EventBus getEventBus() { return events; }

    // Source lines and activations by name.
    public static class Registry<T> {
        private final Map<String, T> entries = new ConcurrentHashMap<>();
        private final Function<T, String> name;

        Registry(Function<T, String> name) { this.name = name; }

        public void register(T entry) { entries.put(name.apply(entry), entry); }

        public Optional<T> getByName(String name) { return Optional.ofNullable(entries.get(name)); }
        public void clear() { entries.clear(); }
    }

    public static class SourceManager {
        private final Map<UUID, AudioSource> sources = new ConcurrentHashMap<>();

        public Optional<AudioSource> getSourceById(UUID id, boolean request) { return Optional.ofNullable(sources.get(id)); }

        public void createOrUpdateSource(PlayerSourceInfo info) {
            sources.computeIfAbsent(info.getId(), id -> new AudioSource(this)).info = info;
        }

        public Collection<AudioSource> getSources() { return sources.values(); }
        public void clear() { sources.clear(); }
    }

    // Prints each frame it would play as "[voice] NAME: text (distance N)".
    public static class AudioSource {
        private final SourceManager owner;
        private volatile PlayerSourceInfo info;

        AudioSource(SourceManager owner) { this.owner = owner; }

        public PlayerSourceInfo getSourceInfo() { return info; }

        public void process(SourceAudioPacket packet) {
            System.out.println("[voice] " + info.getPlayerInfo().getPlayerNick() + ": "
                    + new String(packet.getData(), StandardCharsets.UTF_8) + " (distance " + packet.getDistance() + ")");
        }

        public void process(SourceAudioEndPacket packet) {}

        public void closeAsync() { owner.sources.remove(info.getId(), this); }
    }

    // Sends what the player says, once initialized and started for a server: the text's UTF-8 bytes stand in
    // for the encoded frame, sent as one audio packet over UDP and followed by the end packet.
    public class AudioCapture {
        private VoiceServerInfo initializedFor;
        private boolean started;
        private long sequence;

        public synchronized void initialize(VoiceServerInfo info) { initializedFor = info; }
        public synchronized void start() { started = true; }

        public synchronized void stop() {
            started = false;
            initializedFor = null;
        }

        // Answers false when there is nothing to speak through.
        public synchronized boolean speak(String text) {
            Optional<VoiceActivation> proximity = activations.getByName(VoiceActivation.PROXIMITY_ID);
            Optional<UdpClient> client = udp.getClient();
            if (!started || initializedFor == null || serverInfo == null || proximity.isEmpty() || client.isEmpty()) return false;
            short distance = (short) proximity.get().defaultDistance();
            long seq = sequence++;
            client.get().sendPacket(new PlayerAudioPacket(seq, text.getBytes(StandardCharsets.UTF_8), VoiceActivation.PROXIMITY_ID, distance, false));
            getServerConnection().ifPresent(connection -> connection.sendPacket(new PlayerAudioEndPacket(seq, VoiceActivation.PROXIMITY_ID, distance)));
            return true;
        }
    }

    // No sound device is opened: the output answers the format asked for, and nothing plays.
    public static class DeviceManager {
        public AudioFormat openOutputDevice(AudioFormat format) { return format; }
        public void setOutputDevice(AudioFormat device) {}
        public void startJob() {}
        public void stopJob() {}
        public void clear() {}
    }

    public static class UdpClientManager {
        private volatile UdpClient client;

        public Optional<UdpClient> getClient() { return Optional.ofNullable(client); }
        public void setClient(UdpClient client) { this.client = client; }
        public void removeClient(UdpClientClosedEvent.Reason reason) { client = null; }
    }

    // No listener is registered in the stand-in; fire hands the event back.
    public static class EventBus {
        public <E> E fire(E event) { return event; }
    }
}
