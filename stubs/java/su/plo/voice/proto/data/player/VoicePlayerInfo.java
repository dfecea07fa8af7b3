// Stands in for Plasmo Voice's player info: id, name and mute state.
package su.plo.voice.proto.data.player;

import java.util.UUID;

public class VoicePlayerInfo {
    private final UUID playerId;
    private final String playerNick;
    private final boolean muted, voiceDisabled, microphoneMuted;

    public VoicePlayerInfo(UUID playerId, String playerNick, boolean muted, boolean voiceDisabled, boolean microphoneMuted) {
        this.playerId = playerId;
        this.playerNick = playerNick;
        this.muted = muted;
        this.voiceDisabled = voiceDisabled;
        this.microphoneMuted = microphoneMuted;
    }

    public UUID getPlayerId() { return playerId; }
    public String getPlayerNick() { return playerNick; }
}
