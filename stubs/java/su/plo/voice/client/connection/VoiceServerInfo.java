// Stands in for Plasmo Voice's voice server info: the server's secret and config.
package su.plo.voice.client.connection;

import java.net.InetSocketAddress;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;

import su.plo.voice.client.ModVoiceClient;
import su.plo.voice.proto.data.encryption.EncryptionInfo;
import su.plo.voice.proto.packets.tcp.clientbound.ConfigPacket;

public class VoiceServerInfo {
    private final UUID secret;
    private final ConfigPacket config;

    public VoiceServerInfo(ModVoiceClient client, UUID serverId, UUID secret, InetSocketAddress remoteAddress,
                           EncryptionInfo encryption, ConfigPacket config) {
        this.secret = secret;
        this.config = config;
    }

    public UUID getSecret() { return secret; }
    public VoiceInfo getVoiceInfo() { return new VoiceInfo(config.captureInfo().sampleRate()); }

    public record VoiceInfo(int sampleRate) {
        // 16-bit signed little-endian PCM, one channel or two.
        public AudioFormat createFormat(boolean stereo) { return new AudioFormat(sampleRate, 16, stereo ? 2 : 1, true, false); }
    }
}
