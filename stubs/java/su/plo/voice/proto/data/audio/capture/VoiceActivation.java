// Stands in for Plasmo Voice's voice activation: how and how far a player's voice carries.
package su.plo.voice.proto.data.audio.capture;

import java.util.List;

import su.plo.voice.proto.data.audio.codec.opus.OpusEncoderInfo;

public record VoiceActivation(String name, String translation, String icon, List<Integer> distances, int defaultDistance,
                              boolean proximity, boolean stereoSupported, boolean transitive, OpusEncoderInfo encoder, int weight) {
    public static final String PROXIMITY_ID = "proximity";
}
