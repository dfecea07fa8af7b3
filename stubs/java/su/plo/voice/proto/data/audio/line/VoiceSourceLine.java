// Stands in for Plasmo Voice's source line: a channel of voices with its own volume.
package su.plo.voice.proto.data.audio.line;

import java.util.Set;

import su.plo.voice.proto.data.player.VoicePlayerInfo;

public record VoiceSourceLine(String name, String translation, String icon, double defaultVolume, int weight, Set<VoicePlayerInfo> players) {
    public static final String PROXIMITY_ID = "proximity";
}
