// Stands in for Plasmo Voice's player source info: the addon owning a source, its id and player.
package su.plo.voice.proto.data.audio.source;

import java.util.UUID;

import su.plo.voice.proto.data.audio.codec.opus.OpusDecoderInfo;
import su.plo.voice.proto.data.player.VoicePlayerInfo;

public class PlayerSourceInfo {
    private final String addonId;
    private final UUID id;
    private final VoicePlayerInfo playerInfo;

    public PlayerSourceInfo(String addonId, UUID id, String lineId, String name, byte state, OpusDecoderInfo decoder,
                            boolean stereo, boolean iconVisible, int angle, VoicePlayerInfo playerInfo) {
        this.addonId = addonId;
        this.id = id;
        this.playerInfo = playerInfo;
    }

    public String getAddonId() { return addonId; }
    public UUID getId() { return id; }
    public VoicePlayerInfo getPlayerInfo() { return playerInfo; }
}
