// Stands in for Plasmo Voice's player info: the player's name (a voice source prints it).
package su.plo.voice.proto.data.player;

import java.util.UUID;

public class VoicePlayerInfo {
    private final String playerNick;

    public VoicePlayerInfo(UUID playerId, String playerNick, boolean muted, boolean voiceDisabled, boolean microphoneMuted) {
        this.playerNick = playerNick;
    }

    public String getPlayerNick() { return playerNick; }
}
