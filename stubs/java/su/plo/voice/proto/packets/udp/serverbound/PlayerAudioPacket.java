// Stands in for Plasmo Voice's audio frame from the player to the server.
package su.plo.voice.proto.packets.udp.serverbound;

import su.plo.voice.proto.packets.Packet;

/**
 * Plain holder of an audio frame; the given data array is stored and returned uncopied.
 */
public class PlayerAudioPacket implements Packet<Object> {
    private final long sequenceNumber;
    private final byte[] data;
    private final String activationId;
    private final short distance;
    private final boolean stereo;

    public PlayerAudioPacket(long sequenceNumber, byte[] data, String activationId, short distance, boolean stereo) {
        this.sequenceNumber = sequenceNumber;
        this.data = data;
        this.activationId = activationId;
        this.distance = distance;
        this.stereo = stereo;
    }

    public long getSequenceNumber() { return sequenceNumber; }
    public byte[] getData() { return data; }
    public String getActivationId() { return activationId; }
    public short getDistance() { return distance; }
    public boolean isStereo() { return stereo; }
}
